/*
 * Loads the plug-in jars of a folder and drives them from text lines. Every message sent to a
 * player or to the console is recorded in sent.
 */
package standin;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.*;
import java.util.logging.Logger;

import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * A stand-in for the BungeeCord proxy, not the proxy: it loads the plug-in jars of a folder through
 * the API's PluginManager. Staff hold every permission, other players none, the console all.
 */
public class StandInProxy extends ProxyServer {
    public final List<String> sent = new ArrayList<>(); // "NAME <- TEXT" of every message
    private final File folder;
    private final List<String> staff;
    private final Logger logger = Logger.getLogger("Proxy");
    private final Map<UUID, ProxiedPlayer> online = new HashMap<>();
    private final CommandSender console = sender(CommandSender.class, "CONSOLE", true);
    private final PluginManager plugins;

    public static void main(String[] args) {
        StandInProxy proxy = new StandInProxy(new File(args[0]), Arrays.copyOfRange(args, 1, args.length));
        Scanner in = new Scanner(System.in);
        for (String line; in.hasNextLine() && !(line = in.nextLine()).equals("end");)
            proxy.line(line);
        proxy.stop();
    }

    public StandInProxy(File folder, String... staff) {
        this.folder = folder;
        this.staff = Arrays.asList(staff);
        setInstance(this);
        plugins = new PluginManager(this);
        plugins.detectPlugins(folder);
        plugins.loadPlugins();
        plugins.enablePlugins();
    }

    /** "NAME: TEXT" is a player's chat, "quit NAME" takes one offline, the rest is a console command. */
    public void line(String line) {
        if (line.matches("\\w+: .*")) {
            String name = line.substring(0, line.indexOf(':')), text = line.substring(name.length() + 2);
            ProxiedPlayer player = online.computeIfAbsent(uuid(name), id -> sender(ProxiedPlayer.class, name, staff.contains(name)));
            ChatEvent event = plugins.callEvent(new ChatEvent(player, null, text));
            if (!event.isCancelled() && !(event.isCommand() && plugins.dispatchCommand(player, text.substring(1))))
                System.out.println("passed on to the server: <" + name + "> " + text);
        } else if (line.startsWith("quit ")) {
            online.remove(uuid(line.substring(5)));
        } else if (!plugins.dispatchCommand(console, line)) {
            System.out.println("Command not found: " + line);
        }
    }

    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    private <T> T sender(Class<T> type, String name, boolean allowed) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getName":
                    return name;
                case "getUniqueId":
                    return uuid(name);
                case "hasPermission":
                    return allowed;
                case "sendMessage":
                    String line = name + " <- " + (args[0] instanceof BaseComponent ? ((BaseComponent) args[0]).toPlainText() : args[0]);
                    sent.add(line);
                    System.out.println(line);
                    return null;
                default:
                    // Any other call on a player or the console gives false or null; for example,
                    // isConnected is false, unlike BungeeCord, where a connected player reports
                    // true.
                    return method.getReturnType() == boolean.class ? false : null;
            }
        }));
    }

    public void stop() {
        for (Plugin plugin : plugins.getPlugins())
            plugin.onDisable();
    }

    public String getTranslation(String name, Object... args) {
        // Every key except no_permission comes back as itself, with args ignored, unlike
        // BungeeCord, which formats the key's text from its message bundle.
        return name.equals("no_permission") ? ChatColor.RED + "You do not have permission to execute this command!" : name;
    }

    public ProxyConfig getConfig() {
        // Only isLogCommands is read, and it is off
        return (ProxyConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ProxyConfig.class}, (self, method, args) -> false);
    }

    public ProxiedPlayer getPlayer(UUID uuid) { return online.get(uuid); }
    public PluginManager getPluginManager() { return plugins; }
    public File getPluginsFolder() { return folder; }
    public Logger getLogger() { return logger; }
    public CommandSender getConsole() { return console; }
    public Collection<String> getDisabledCommands() { return Collections.emptyList(); }

    // Not used here
    public void stop(String reason) { }
    public String getName() { return null; }
    public String getVersion() { return null; }
    /**
     * Gives null, unlike BungeeCord, which returns the online players; getPlayer(UUID) above is
     * the only lookup of them.
     */
    public Collection<ProxiedPlayer> getPlayers() { return null; }
    public ProxiedPlayer getPlayer(String name) { return null; }
    public Map<String, ServerInfo> getServers() { return null; }
    public ServerInfo getServerInfo(String name) { return null; }
    public ConfigurationAdapter getConfigurationAdapter() { return null; }
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
    public ReconnectHandler getReconnectHandler() { return null; }
    public void setReconnectHandler(ReconnectHandler handler) { }
    public void registerChannel(String channel) { }
    public void unregisterChannel(String channel) { }
    public Collection<String> getChannels() { return null; }
    public String getGameVersion() { return null; }
    public int getProtocolVersion() { return 0; }
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
    public TaskScheduler getScheduler() { return null; }
    public int getOnlineCount() { return 0; }
    public void broadcast(String message) { }
    public void broadcast(BaseComponent... message) { }
    public void broadcast(BaseComponent message) { }
    public Collection<ProxiedPlayer> matchPlayer(String match) { return null; }
    public Title createTitle() { return null; }
    public Unsafe unsafe() { return null; }
}
