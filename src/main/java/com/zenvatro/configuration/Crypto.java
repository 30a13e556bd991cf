/*
 * encryptSHA1 draws a 16-byte random salt, turns it into 32 hex characters and returns that salt,
 * a colon, and the hex SHA-1 of the salt text followed by the password; matchSHA1 recomputes this
 * with the stored salt. encryptRSA and decryptRSA convert between UTF-8 text and Base64
 * ciphertext. They use the key pair that getKeyPair loads from, or writes to, the configuration
 * folder on first use and then caches in a static field under the class lock.
 */
package com.zenvatro.configuration;

import com.zenvatro.io.IO;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Hashes local passwords (salted SHA-1, "salt:hash" in hex) and encrypts connection passwords at
 * rest with an RSA key pair that is made once and kept in the configuration folder.
 */
public class Crypto {

	private static final String KEY_FILE = "rsa.key";
	private static final String RSA = "RSA/ECB/PKCS1Padding";
	private static final SecureRandom RANDOM = new SecureRandom();

	private static KeyPair keyPair;

	public static String encryptSHA1(String password) {
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		String hexSalt = toHex(salt);
		// The hex text of the salt, not its raw bytes, is what gets hashed; matchSHA1 depends on
		// this by hashing the text before the colon.
		return hexSalt + ":" + sha1(hexSalt, password);
	}

	public static boolean matchSHA1(String password, String hash) {
		if (password == null || hash == null || !hash.contains(":")) {
			return false;
		}
		// The full stored string is rebuilt from this salt and compared whole with
		// MessageDigest.isEqual, which does not stop at the first differing byte.
		String salt = hash.substring(0, hash.indexOf(':'));
		return MessageDigest.isEqual((salt + ":" + sha1(salt, password)).getBytes(StandardCharsets.UTF_8),
				hash.getBytes(StandardCharsets.UTF_8));
	}

	public static String encryptRSA(String text) {
		try {
			Cipher cipher = Cipher.getInstance(RSA);
			cipher.init(Cipher.ENCRYPT_MODE, getKeyPair().getPublic());
			// With the 2048-bit keys made below, PKCS#1 padding caps the plaintext at 245 UTF-8
			// bytes; longer text makes doFinal throw, and the error is rethrown as
			// IllegalStateException.
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("Unable to encrypt", e);
		}
	}

	public static String decryptRSA(String text) {
		try {
			Cipher cipher = Cipher.getInstance(RSA);
			cipher.init(Cipher.DECRYPT_MODE, getKeyPair().getPrivate());
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("Unable to decrypt", e);
		}
	}

	/**
	 * The key file holds the public and the private key, Base64 encoded, one per line.
	 */
	private static synchronized KeyPair getKeyPair() throws IOException, GeneralSecurityException {
		if (keyPair != null) {
			return keyPair;
		}
		String path = Configuration.getInstance().getConfigurationFolder() + KEY_FILE;
		KeyFactory factory = KeyFactory.getInstance("RSA");
		if (IO.fileExists(path)) {
			// Trimming the file and each line tolerates a trailing newline and carriage returns;
			// line one is the X.509 public key and line two the PKCS#8 private key.
			String[] keys = IO.readFile(path).trim().split("\n");
			keyPair = new KeyPair(
					factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keys[0].trim()))),
					factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keys[1].trim()))));
		} else {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair pair = generator.generateKeyPair();
			// The folder may not exist on first use. keyPair is set only after the write, so a
			// failed write leaves nothing cached and the next call generates a new pair.
			IO.mkdirIfNotExists(Configuration.getInstance().getConfigurationFolder());
			IO.write(path, Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()) + "\n"
					+ Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()) + "\n");
			keyPair = pair;
		}
		return keyPair;
	}

	private static String sha1(String salt, String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			return toHex(digest.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
