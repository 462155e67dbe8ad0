package com.cylerix.kavach.components;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * 
 * A key manager that always selects one fixed alias from the key store, for both client and server connections,
 * regardless of the key type or issuers requested.
 * 
 */
public class AliasKeyManager implements X509KeyManager {

    /**
     * The key store holding the key and its certificate chain.
     */
    private KeyStore keyStore;

    /**
     * The alias that is always chosen.
     */
    private String alias;

    /**
     * Password used to recover the key.
     */
    private String keyPassword;

    /**
     * Creates a new key manager
     * 
     * @param ks
     *            The key store with the keys specified
     * @param alias
     *            The alias of the key that will always be chosen
     * @param keyPassword
     *            The password to access the key
     */
    public AliasKeyManager(KeyStore ks, String alias, String keyPassword) {
        // The key store must already be loaded; otherwise its lookups throw KeyStoreException,
        // which the methods below turn into null. keyPassword must be non-null, since
        // getPrivateKey calls toCharArray on it.
        keyStore = ks;
        this.alias = alias;
        this.keyPassword = keyPassword;

    }

    /**
     * Chooses the client alias
     * 
     * @param keyTypes
     *            The key types that may be used
     * @param issuers
     *            The accepted issuers
     * @param socket
     *            The connection socket
     * 
     * @return Returns the fixed alias
     */
    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {

        // The alias is returned even when it has no entry or its key does not match the requested
        // types, so a mismatch only shows when the key or chain comes back null.
        return alias;
    }
    /**
     * Chooses the server alias
     * 
     * @param keyType
     *            The key type that may be used
     * @param issuers
     *            The accepted issuers
     * @param socket
     *            The connection socket
     * 
     * @return Returns the fixed alias
     */
    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return alias;
    }

    /**
     * Returns the certificate chain stored in the key store for the given alias.
     * 
     * @param alias
     *            The alias of the entry.
     * @return The chain, or null if there is none or the key store cannot be read.
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        try {
            Certificate[] certs = keyStore.getCertificateChain(alias);
            X509Certificate[] certificates;

            // KeyStore yields no chain for a missing alias or a non-key entry.
            if (certs == null) {
                certificates = null;
            } else {
                certificates = new X509Certificate[certs.length];
                for (int i = 0; i < certs.length; i++) {
                    // Every stored certificate must be X.509; any other type raises an uncaught
                    // ClassCastException.
                    certificates[i] = (X509Certificate) certs[i];
                }
            }
            return certificates;
        } catch (KeyStoreException e) {
           // Store errors give the same null result as a missing chain.
           e.printStackTrace();
            return null;
        }
    }

    /**
     * Key type and issuers are ignored; only the fixed alias is offered.
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[] {
            alias
        };

    }

    /**
     * Returns the private key for the given alias, recovered with the stored password
     * 
     * @param alias
     *            The alias of the entry.
     * @return The key, or null if it cannot be recovered.
     */
    @Override
    public PrivateKey getPrivateKey(String alias) {
        try {
            // getKey gives null for an unknown alias. A secret-key entry would fail this cast with
            // an uncaught exception.
            return (PrivateKey) keyStore.getKey(alias, keyPassword.toCharArray());
        } catch (KeyStoreException kse) {
           kse.printStackTrace();
        } catch (NoSuchAlgorithmException nsao) {
            nsao.printStackTrace();
        } catch (UnrecoverableKeyException uke) {
           uke.printStackTrace();
        }
        // Any recovery failure, including a wrong password, ends here as null.
        return null;
    }

    /**
     * Returns the server aliases
     * 
     * @param keyType
     *            The key type
     * @param issuers
     *            The accepted issuers
     * 
     * @return Returns an array holding only the fixed alias
     */
    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return new String[] {
            alias
        };

    }

}
