/*
 * Handles the commandpy command (alias cs) so a player can switch spying on or off for themselves
 * or reload the message file, answering with texts from the plugin's message lookup.
 */
package com.telneza.split;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * <p>Description: The Command Class for CommandSpy</p>
 */
public class CommandSpyCommand extends Command{

    public CommandSpyCommand() {
        // The proxy checks the commandspy.use permission before execute runs; the array lists the
        // aliases.
        super("commandpy", "commandspy.use", new String[]{"cs"});
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Non-player senders only get a notice, since spying state is keyed by player UUID.
        if(sender instanceof ProxiedPlayer){
            ProxiedPlayer player = (ProxiedPlayer)sender;
            CommandSpy cs = CommandSpy.getInstance();
            // Exactly one argument is accepted, matched case-insensitively; any other count or
            // word prints the usage text.
            if(args.length == 1)
                if(args[0].equalsIgnoreCase("reload")){
                    if(cs.reloadConfig())
                        player.sendMessage(getMessage("reload-sucess", "&fYou successfully reload &7CommandSpy&f's config"));
                    else
                        player.sendMessage(getMessage("reload-fail", "&fYou tried to reload &7CommandSpy&f's config file but failed! Please check console for erors"));
                }else if(args[0].equalsIgnoreCase("on")){
                    // The reply is sent before the state changes; repeating on or off leaves the
                    // set unchanged, because it ignores duplicates and missing keys.
                    player.sendMessage(getMessage("enabled", "&fYou have enabled commandspy"));
                    cs.setSpying(player, true);
                }else if(args[0].equalsIgnoreCase("off")){
                    player.sendMessage(getMessage("disabled", "&fYou have disabled commandspy"));
                    cs.setSpying(player, false);
                }else{
                    player.sendMessage(getMessage("usage", "Correct Usage: /cs [on|off|reload]"));
                }
            else
                player.sendMessage(getMessage("usage", "&fCorrect Usage: /cs [on|off|reload]"));
        }else
            sender.sendMessage(getMessage("only-player", "&fOnly players can use this command"));
    }
     
    /**
     * Reads the messages through the static plugin instance, so it depends on onEnable having run.
     */
    private TextComponent getMessage(String path, String def){
        return CommandSpy.getInstance().getMessage(path, def);
    }
}
