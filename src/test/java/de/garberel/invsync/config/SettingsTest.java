/*
 * Builds Settings from inline YAML, always prefixed with a padded server-id, and checks how raw
 * values become fields. Numbers are raised or lowered to limits, choices are matched after
 * trimming and ignoring case with a fallback for unknown words, and the table prefix keeps only
 * some characters. Economy sync turns on only with its acknowledgement, the JDBC URL follows the
 * ssl flag, and snapshots stay active only while keep-per-player is positive.
 */
package de.garberel.invsync.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

final class SettingsTest {

    static Settings settings(String yaml) {
        // The server-id ' s1 ' has spaces, so every test also checks that the id is trimmed to s1.
        return new Settings(YamlConfiguration.loadConfiguration(new StringReader("server-id: ' s1 '\n" + yaml)));
    }

    @Test
    void numbersAreClamped() {
        // Each value is raised to its limit: pool-size 0 becomes 2, a 10 ms timeout becomes 1000,
        // a wait of -5 becomes 0 and a stale limit of 10 becomes 1000.
        Settings low = settings("database: {pool-size: 0, connection-timeout: 10}\nownership: {wait-ms: -5, stale-after-ms: 10}");
        assertEquals("s1", low.serverId);
        assertEquals(2, low.poolSize);
        assertEquals(1000L, low.connectionTimeoutMs);
        assertEquals(0L, low.ownershipWaitMs);
        assertEquals(1000L, low.ownershipStaleAfterMs);
        // A 40000 ms wait raises the stale limit from the configured 60000 to 81000, so that limit
        // depends on the wait; with nothing set it stays at 60000.
        assertEquals(81000L, settings("ownership: {wait-ms: 40000, stale-after-ms: 60000}").ownershipStaleAfterMs);
        assertEquals(60000L, settings("").ownershipStaleAfterMs);
    }

    @Test
    void choicesAreParsedLeniently() {
        // ' Takeover ' is trimmed and matched without regard to case, the unknown word maybe falls
        // back to DENY, and KICK in capitals still turns on kicking.
        Settings parsed = settings("ownership: {on-timeout: ' Takeover '}\n"
                + "safety: {on-load-error: maybe, on-database-error: allow-no-sync}\n"
                + "economy: {on-settle-failure: KICK}");
        assertEquals(Settings.OnTimeout.TAKEOVER, parsed.onTimeout);
        assertEquals(Settings.OnLoadError.DENY, parsed.onLoadError);
        assertEquals(Settings.OnDatabaseError.ALLOW_NO_SYNC, parsed.onDatabaseError);
        assertTrue(parsed.economyKickOnFailure);
        Settings defaults = settings("");
        assertEquals(Settings.OnTimeout.DENY, defaults.onTimeout);
        assertFalse(defaults.economyKickOnFailure);
    }

    @Test
    void tablePrefixKeepsOnlySafeCharacters() {
        // The hyphen and the dot are dropped from inv-sync., and a value with no kept character
        // yields invsync_.
        assertEquals("invsync", settings("database: {table-prefix: 'inv-sync.'}").tablePrefix);
        assertEquals("invsync_", settings("database: {table-prefix: '-- ;'}").tablePrefix);
    }

    @Test
    void economyNeedsTheAcknowledgement() {
        Settings requested = settings("economy: {enabled: true}");
        assertTrue(requested.economyRequested);
        assertFalse(requested.economyEnabled);
        assertTrue(settings("economy: {enabled: true, i-understand-offline-changes-are-lost: true}").economyEnabled);
    }

    @Test
    void jdbcUrlFollowsSsl() {
        // Without ssl the URL turns SSL off and allows public key retrieval; with ssl on, that
        // option is left out.
        assertTrue(settings("database: {host: db, port: 3307, name: inv}").jdbcUrl()
                .startsWith("jdbc:mysql://db:3307/inv?useSSL=false&allowPublicKeyRetrieval=true&"));
        String ssl = settings("database: {ssl: true}").jdbcUrl();
        assertTrue(ssl.contains("useSSL=true"));
        assertFalse(ssl.contains("allowPublicKeyRetrieval"));
    }

    @Test
    void snapshotsNeedAPositiveKeep() {
        // The default keep-per-player leaves snapshots active, while 0 turns them off.
        assertTrue(settings("").snapshotsActive());
        assertFalse(settings("snapshots: {keep-per-player: 0}").snapshotsActive());
    }
}
