/*
 * Loads a YAML message file from the plugin folder, keeps a set of players who opted in to spying,
 * and relays every slash-prefixed chat message passing through the proxy to each online spy.
 * onEnable must run first, because it loads the messages, publishes the static instance the
 * command class reads, and registers the command and this listener. onDisable writes the messages
 * back to disk and empties the spy set.
 */
package com.telneza.split;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

/**
 * <p>Description: A BungeeCord plugin allow staff to spy on other players' commands.</p>
 */
public final class CommandSpy extends Plugin implements Listener {
    /**
     * Set in onEnable and cleared in onDisable, so the command class can reach this plugin without
     * holding its own reference.
     */
    private static CommandSpy instance;
    
    private File confFile; // Message storage
    /**
     * Starts empty, so if loading fails every lookup falls back to the default string passed to
     * getMessage.
     */
    private Configuration config = new Configuration(); // Messages for commands
    
    /**
     * Holds UUIDs rather than player objects; a concurrent key set lets the event handler iterate
     * while the command adds or removes entries.
     */
    private Set<UUID> spying = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        try{
            File dir = getDataFolder();
            if(!dir.exists())
                dir.mkdir();
            confFile = new File(dir, "messages.yml");
            // The bundled copy is written only when no file exists, so an operator's edits survive
            // restarts.
            if(!confFile.exists()){
                try(InputStream stream = getResourceAsStream("messages.yml")){
                    Files.copy(stream, confFile.toPath());
                }
            }
            config = YamlConfiguration.getProvider(YamlConfiguration.class).load(confFile);
        }catch(Exception ex){
            getLogger().severe("Language file error! Please report below");
            ex.printStackTrace();
            getLogger().severe("-------");
        }
        
        instance = this;
        getProxy().getPluginManager().registerCommand(this, new CommandSpyCommand());
        getProxy().getPluginManager().registerListener(this, this);
    }

    public void onDisable() {
        instance = null;
        try{
            // Writes the in-memory messages back, so whatever reloadConfig last loaded is what
            // gets saved.
            YamlConfiguration.getProvider(YamlConfiguration.class).save(config, confFile);
        }catch(Exception ex){
            getLogger().severe("Language file saving error! Please report below");
            ex.printStackTrace();
            getLogger().severe("-------");
        }
        spying.clear();
    }
    
    public static CommandSpy getInstance() {
        return instance;
    }
    
    public boolean reloadConfig(){
        try{
            // config is reassigned only after load returns, so on failure the previously loaded
            // messages stay in use.
            config = YamlConfiguration.getProvider(YamlConfiguration.class).load(confFile);
            return true;
        }catch(Exception ex){
            getLogger().severe("Language file reloading error! Please report below");
            ex.printStackTrace();
            getLogger().severe("-------");
            return false;
        }
    }
    
    public boolean isSpying(ProxiedPlayer player){
        return spying.contains(player.getUniqueId());
    }
    
    public void setSpying(ProxiedPlayer player, boolean toAdd){
        if(toAdd)
            spying.add(player.getUniqueId());
        else
            spying.remove(player.getUniqueId());
    }
    
    @EventHandler
    public void onCommandEvent(ChatEvent event){
        // ChatEvent carries both chat and commands; only text starting with a slash is relayed,
        // and a spy also sees their own commands.
        if(event.getMessage().startsWith("/"))
            for(UUID uuid : spying){
                ProxiedPlayer spy = getProxy().getPlayer(uuid);
                // Spies who went offline stay in the set; skip them
                if(spy != null)
                    spy.sendMessage(
                        new TextComponent(getMessage("format", "&7%player%&f: &7%command%").getText()
                                .replace("%player%", ((CommandSender)event.getSender()).getName())
                                .replace("%command%", event.getMessage())));
            }
    }
    
    /**
     * Prepends the prefix and a space, then turns & codes into colour codes. With the defaults,
     * player Steve typing /home gives the prefix, then Steve in grey, a white colon, and /home in
     * grey. Placeholders are filled after this translation, so an & typed by a player is shown as
     * is.
     */
    public TextComponent getMessage(String path, String def){
        return new TextComponent(ChatColor.translateAlternateColorCodes('&', config.getString("prefix", "&8[&aCommand&fSpy&8]")
                + " " + config.getString(path, def)));
    }
}
