/*
 * Runs the built CommandSpy jar inside a StandInProxy. Each test feeds chat lines, quit lines and
 * console lines to it, then compares the list of recorded "NAME <- TEXT" messages. Each test's
 * temporary folder holds both the jar and the plug-in's CommandSpy/messages.yml. Calling start
 * again in the same test therefore reloads the plug-in against whatever file the test left there.
 */
package com.telneza.split;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.StandInProxy;

public class CommandSpyTest {
    private static final String ON = to("alice", "&fYou have enabled commandspy");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The built jar in a new stand-in proxy, alice and dave being staff. */
    private StandInProxy start(String... lines) throws Exception {
        File jar = new File(tmp.getRoot(), "CommandSpy.jar");
        // The copy happens only once per folder, so a second start in the same test reuses the jar
        // and keeps an edited messages.yml.
        if (!jar.exists())
            Files.copy(new File("target/CommandSpy.jar").toPath(), jar.toPath());
        Field instance = ProxyServer.class.getDeclaredField("instance"); // set once per JVM
        instance.setAccessible(true);
        // Clearing ProxyServer's static instance lets the new proxy's constructor register itself
        // again for every test.
        instance.set(null, null);
        StandInProxy proxy = new StandInProxy(tmp.getRoot(), "alice", "dave");
        for (String line : lines)
            proxy.line(line);
        return proxy;
    }

    private Path messages() {
        return new File(tmp.getRoot(), "CommandSpy/messages.yml").toPath();
    }

    private static String to(String name, String text) {
        // The text is colour-translated after the prefix is added, so expected lines carry section
        // signs, not ampersands.
        return name + " <- " + ChatColor.translateAlternateColorCodes('&', "&8[&aCommand&fSpy&8] " + text);
    }

    @Test
    public void enableCopiesMessagesOnlyWhenAbsent() throws Exception {
        start();
        assertTrue(Files.exists(messages()));
        Files.write(messages(), "enabled: '&fSpy on'".getBytes());
        // The second start leaves the edited file in place, since only the key enabled is replaced
        // and nothing else is printed.
        assertEquals(asList(to("alice", "&fSpy on")), start("alice: /cs on").sent);
    }

    @Test
    public void onRelaysCommandsOnly() throws Exception {
        StandInProxy proxy = start("alice: /cs on", "bob: /server lobby", "bob: hello", "alice: /list", "bob: /say &chi");
        assertEquals(asList(ON, to("alice", "&7bob&f: &7/server lobby"), to("alice", "&7alice&f: &7/list"),
                to("alice", "&7bob&f: &7/say ") + "&chi"), proxy.sent);
    }

    @Test
    public void offStopsRelays() throws Exception {
        StandInProxy proxy = start("alice: /cs on", "alice: /cs off", "bob: /server lobby");
        // alice's own "/cs off" is still relayed to her before spying stops, and bob's later
        // command is not.
        assertEquals(asList(ON, to("alice", "&7alice&f: &7/cs off"), to("alice", "&fYou have disabled commandspy")), proxy.sent);
    }

    @Test
    public void reloadKeepsMessagesOnFailure() throws Exception {
        StandInProxy proxy = start();
        Files.write(messages(), "prefix: P\nreload-sucess: ok\nreload-fail: failed".getBytes());
        proxy.line("alice: /cs reload");
        Files.write(messages(), "[".getBytes());
        proxy.line("alice: /cs reload");
        // The broken second file leaves the earlier messages in use, so the failure line still
        // carries prefix P.
        assertEquals(asList("alice <- P ok", "alice <- P failed"), proxy.sent);
    }

    @Test
    public void usageForOtherArguments() throws Exception {
        String usage = to("alice", "&fCorrect Usage: /cs [on|off|reload]");
        // "/cs ON" switches spying on, so the argument is matched without regard to case.
        assertEquals(asList(usage, usage, usage, ON), start("alice: /cs", "alice: /cs on off", "alice: /cs foo", "alice: /cs ON").sent);
    }

    @Test
    public void consoleIsRefused() throws Exception {
        // A line without "NAME:" goes to the console sender.
        assertEquals(asList(to("CONSOLE", "&fOnly players can use this command")), start("cs on").sent);
    }

    @Test
    public void playerWithoutPermissionIsNoSpy() throws Exception {
        StandInProxy proxy = start("bob: /cs on", "carol: /list");
        // Only the refusal is sent, because bob never became a spy and carol's command then
        // reaches no one.
        assertEquals(asList("bob <- " + proxy.getTranslation("no_permission")), proxy.sent);
    }

    @Test
    public void offlineSpyIsSkippedAndKept() throws Exception {
        // Each spy is offline once, so one of them comes first in the set while offline
        StandInProxy proxy = start("alice: /cs on", "dave: /cs on", "quit alice", "bob: /a", "alice: /b", "quit dave", "bob: /c");
        // containsAll is used because the order of spies, and so of their messages, comes from a
        // set.
        assertTrue(proxy.sent.containsAll(asList(to("dave", "&7bob&f: &7/a"), to("alice", "&7alice&f: &7/b"), to("alice", "&7bob&f: &7/c"))));
    }

    @Test
    public void stopWritesLoadedMessagesBack() throws Exception {
        StandInProxy proxy = start();
        Files.write(messages(), "usage: edited".getBytes());
        proxy.stop();
        // Stopping the proxy writes the messages held in memory back to the file, so the key
        // only-player returns after the edit removed it.
        assertTrue(new String(Files.readAllBytes(messages())).contains("only-player"));
    }
}
