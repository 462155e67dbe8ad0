/*
 * Checks AliasKeyManager against a PKCS12 store loaded from the /child.p12 resource with the
 * password "secret". The first test shows that every alias query returns "child" and that the key
 * and chain equal the store's own. The second covers the null paths: a wrong key password, an
 * unknown alias and a store never loaded.
 */
package com.dordatia.child;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cylerix.kavach.components.AliasKeyManager;

import java.security.KeyStore;

import org.junit.Test;

public class AliasKeyManagerTest {

    static KeyStore loaded() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(AliasKeyManagerTest.class.getResourceAsStream("/child.p12"), "secret".toCharArray());
        return ks;
    }

    @Test
    public void alwaysOffersTheOneAliasWithItsKeyAndChain() throws Exception {
        KeyStore ks = loaded();
        AliasKeyManager keys = new AliasKeyManager(ks, "child", "secret");

        // The manager ignores the key type, so these calls pass whatever type the stored key has.
        assertEquals("child", keys.chooseClientAlias(new String[] {"EC"}, null, null));
        assertEquals("child", keys.chooseServerAlias("DSA", null, null));
        assertArrayEquals(new String[] {"child"}, keys.getClientAliases("EC", null));
        assertArrayEquals(new String[] {"child"}, keys.getServerAliases("EC", null));
        assertEquals(ks.getKey("child", "secret".toCharArray()), keys.getPrivateKey("child"));
        assertArrayEquals(ks.getCertificateChain("child"), keys.getCertificateChain("child"));
    }

    @Test
    public void givesNullWhereThereIsNoKeyOrStore() throws Exception {
        // With the wrong password, key recovery fails and getPrivateKey turns the failure into
        // null.
        AliasKeyManager keys = new AliasKeyManager(loaded(), "child", "wrong");
        assertNull(keys.getPrivateKey("child"));
        assertNull(keys.getPrivateKey("other"));
        assertNull(keys.getCertificateChain("other"));

        // A store that was never loaded throws KeyStoreException on every lookup, and both methods
        // catch it and return null.
        AliasKeyManager unloaded = new AliasKeyManager(KeyStore.getInstance("PKCS12"), "child", "secret");
        assertNull(unloaded.getCertificateChain("child"));
        assertNull(unloaded.getPrivateKey("child"));
    }
}
