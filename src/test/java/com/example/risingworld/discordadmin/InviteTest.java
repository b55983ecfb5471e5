/*
 * Tests invite handling through slash commands and the Discord side. This covers role invites and
 * their mapping file, linking invites made in Discord, choosing the default invite and what
 * happens when it is deleted, members getting roles by invite, and the invite sent to each player
 * who joins the game. Results are read from slash replies, the invite data, the mapping file and
 * the console.
 */
package com.example.risingworld.discordadmin;

import static com.example.risingworld.discordadmin.TestServer.count;
import static com.example.risingworld.discordadmin.TestServer.read;
import static com.example.risingworld.discordadmin.TestServer.slash;
import static com.example.risingworld.discordadmin.TestServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

import standin.GameServer;

/**
 * Role invites, the default invite and the invite sent to players joining the game.
 */
class InviteTest {
    private GameServer server;

    /**
     * Polls the mapping file for up to 10 seconds until the code's presence matches mapped. A
     * present code must map to the gamer role. For an absent code the appended text is empty, so
     * the check is just that "code=" is missing.
     */
    private void waitForMapping(String code, boolean mapped) throws Exception {
        for (int i = 0; i < 100 && read("invite_role_mappings.properties").contains(code + "=") != mapped; i++) {
            Thread.sleep(100);
        }
        assertEquals(mapped, read("invite_role_mappings.properties").contains(code + "=" + (mapped ? server.discord.gamerRoleId : "")));
    }

    private List<String> rolesAfterJoining(String code) throws Exception {
        // Joins a new member through the code and allows two seconds for role assignment before
        // reading the member's roles.
        long member = server.discord.join(code);
        Thread.sleep(2000);
        return server.discord.roleNames(member);
    }

    @Test
    void roleInvitesAndTheDefaultInvite() throws Exception {
        server = TestServer.startFresh();
        waitFor(server, "slash commands registered");
        long general = server.discord.otherChannelId;
        long gamer = server.discord.gamerRoleId;

        // Expiration is given in hours and sent in seconds, so 2 hours gives a max_age of 7200.
        String created = slash(server, "/create_invite channel:" + general + " role:" + gamer + " max_uses:5 expiration_hours:2");
        // The reply ends with the invite link, so the code is everything after the last slash.
        String code = created.substring(created.lastIndexOf('/') + 1);
        JSONObject invite = server.discord.invites.get(code);
        assertEquals(5L, invite.get("max_uses"));
        assertEquals(7200L, invite.get("max_age"));
        waitForMapping(code, true);
        // An unknown channel and an unknown role give the same failure reply.
        assertEquals("Failed to create invite. Check channel and role IDs.", slash(server, "/create_invite channel:123 role:" + gamer));
        assertEquals("Failed to create invite. Check channel and role IDs.", slash(server, "/create_invite channel:" + general + " role:123"));

        // An invite created directly in Discord can be linked to a role afterwards, but not with
        // an unknown role ID.
        String outside = server.discord.createInvite(general);
        assertTrue(slash(server, "/link_invite channel:" + general + " code:" + outside + " role:123").startsWith("Failed to link invite."));
        assertTrue(slash(server, "/link_invite channel:" + general + " code:" + outside + " role:" + gamer).startsWith("Linked existing invite"));
        waitForMapping(outside, true);
        String list = slash(server, "/list_invites");
        assertTrue(list.contains("- https://discord.gg/" + code + " \u2192 Gamer (Stand-in Guild)\n"));
        assertTrue(list.contains("- https://discord.gg/" + outside + " \u2192 Gamer (Stand-in Guild)\n"));

        assertTrue(slash(server, "/set_default_invite invite_code:nope").startsWith("Failed to set default invite."));
        // The full link is accepted and the code is taken from it.
        assertTrue(slash(server, "/set_default_invite invite_code:https://discord.gg/" + code).startsWith("Default Discord invite set to: " + code + " "));
        assertTrue(slash(server, "/list_invites").endsWith("Default invite for automatic player invites: **" + code + "**"));

        // A member joining through a role invite gets the role, through an unmapped one none
        assertEquals(List.of("Gamer"), rolesAfterJoining(code));
        assertEquals(List.of(), rolesAfterJoining(server.discord.createInvite(general)));

        // Deleting the default invite chooses another
        assertEquals("Deleted invite: " + code, slash(server, "/delete_invite code:" + code));
        waitForMapping(code, false);
        assertFalse(server.discord.invites.containsKey(code));
        assertTrue(slash(server, "/list_invites").endsWith("**" + outside + "**"));

        // Deleted in Discord: the mapping and the default go
        server.discord.deleteInvite(outside);
        waitForMapping(outside, false);
        server.line("join Mia");
        // With both mapped invites gone there is no default left, so a manual send to Mia finds no
        // invite.
        assertEquals("No valid invite available. Please create an invite with /create_invite first.",
                slash(server, "/send_discord_invite player:Mia"));
        server.line("shutdown");
    }

    @Test
    void playersAreSentTheDefaultInviteOnceUntilReset() throws Exception {
        server = TestServer.startFresh();
        waitFor(server, "slash commands registered");
        String created = slash(server, "/create_invite channel:" + server.discord.otherChannelId + " role:" + server.discord.gamerRoleId);
        String code = created.substring(created.lastIndexOf('/') + 1);
        slash(server, "/set_default_invite invite_code:" + code);

        // Lena is invited on her first join and recorded under the lower-case name. Her second
        // join sends nothing, and only after /reset_discord_connection does the next join invite
        // her again.
        server.line("join Lena");
        waitFor(server, "Lena is invited to Discord: https://discord.gg/" + code);
        assertTrue(read("discord_connected_players.properties").contains("lena=true"));
        server.line("leave Lena");
        server.line("join Lena");
        assertEquals(1, count(server, "Lena is invited to Discord"));
        assertTrue(slash(server, "/reset_discord_connection player:Lena").startsWith("Reset Discord connection status for player: Lena"));
        server.line("leave Lena");
        server.line("join Lena");
        assertEquals(2, count(server, "Lena is invited to Discord"));

        String other = server.discord.createInvite(server.discord.otherChannelId);
        // An explicit invite_code overrides the default, and an unknown player name is reported.
        assertEquals("Discord invite sent to player: Lena", slash(server, "/send_discord_invite player:Lena invite_code:" + other));
        waitFor(server, "Lena is invited to Discord: https://discord.gg/" + other);
        assertEquals("Player not found: Nobody", slash(server, "/send_discord_invite player:Nobody"));

        // With invite.auto_assign_role=false, a member joining through a role invite gets no role
        TestServer.configure("invite.auto_assign_role=false");
        server.line("reloadplugins");
        // A second "enabled" line confirms the reload has finished before the role check.
        assertEquals(2, count(server, "Discord Admin plugin enabled"));
        assertEquals(List.of(), rolesAfterJoining(code));
        server.line("shutdown");
    }
}
