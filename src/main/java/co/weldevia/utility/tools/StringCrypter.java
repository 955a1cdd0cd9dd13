/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key derived by PBKDF2 from the
 * constructor's password and a salt kept in the Crypter preferences. The key is derived on the
 * first encrypt or decrypt and reused for that instance. The salt is created once and shared by
 * every instance. Output is Base64 text made of one IV-length byte, the IV, then the ciphertext,
 * and decrypt splits it in that same order.
 */
package co.weldevia.utility.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import co.weldevia.WeldeviaApplication;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class StringCrypter {
	private SecretKey		key;
	private Cipher			cipher;
	private String			pass;
	private static final String	SHARED_PREFERENCE_KEY	= "Crypter";
	private static final String	CRYPTER_SALT_KEY		= "Base64Salt";
	private static SharedPreferences	mPrefs	= WeldeviaApplication.getPrefs(SHARED_PREFERENCE_KEY,
														Context.MODE_PRIVATE);

	public StringCrypter(String key) {
		super();
		this.pass = key;

	}

	/**
	 * With no stored salt, 8 random bytes are saved before use so later instances derive the same
	 * key; if the entry is lost, earlier output no longer decrypts.
	 */
	private SecretKey generateKey(char[] pass) throws NoSuchAlgorithmException, InvalidKeySpecException,
			UnsupportedEncodingException {
		
		String storedSalt = mPrefs.getString(CRYPTER_SALT_KEY, null);
		byte[] saltBytes;
		
		if (storedSalt == null) {
			SecureRandom random = new SecureRandom();
			saltBytes = random.generateSeed(8);
			SharedPreferences.Editor edit = mPrefs.edit();
			// Stored as Base64, so every one of the random bytes is read back as it was.
			edit.putString(CRYPTER_SALT_KEY, Base64.encodeToString(saltBytes, Base64.NO_WRAP));
			edit.commit();
		}
		else {
			saltBytes = Base64.decode(storedSalt, Base64.NO_WRAP);
		}
		return generateKey(pass, saltBytes);
	}

	private static SecretKey generateKey(char[] pass, byte[] salt) throws NoSuchAlgorithmException,

	InvalidKeySpecException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// 1000 PBKDF2 iterations with 256 bits of output; the raw bytes are rewrapped as an AES
		// key.
		KeySpec spec = new PBEKeySpec(pass, salt, 1000, 256);
		SecretKey tmp = factory.generateSecret(spec);
		return new SecretKeySpec(tmp.getEncoded(), "AES");
	}

	public String encrypt(String data) throws NoSuchPaddingException, NoSuchAlgorithmException,
			InvalidParameterSpecException, UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException,
			InvalidKeyException, InvalidKeySpecException {
		if (key == null)
			key = generateKey(pass.toCharArray());
		return encrypt(data, key);
	}

	private String encrypt(String data, SecretKey secret) throws NoSuchPaddingException, NoSuchAlgorithmException,
			InvalidParameterSpecException, UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException,
			InvalidKeyException, InvalidKeySpecException {
		if (cipher == null)
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secret);
		// Init without parameters lets the provider choose a fresh IV, read back here so it can be
		// stored with the output.
		byte[] iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
		byte[] lengByte = new byte[1];
		// An AES IV is 16 bytes, which fits the single length byte.
		lengByte[0] = Byte.parseByte(Integer.toString(iv.length));

		byte[] ivAppend = GeneralHelper.appendByteArray(lengByte, iv);
		byte[] dataBytes = cipher.doFinal(data.getBytes("UTF-8"));
		// A 20-byte UTF-8 string pads to 32 cipher bytes, so 1 + 16 + 32 = 49 bytes get Base64
		// encoded.
		byte[] appended = GeneralHelper.appendByteArray(ivAppend, dataBytes);

		return Base64.encodeToString(appended, Base64.DEFAULT);
	}

	public String decrypt(String cipher) throws NoSuchPaddingException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException,
			InvalidKeyException, InvalidKeySpecException {
		byte[] ciphertext = Base64.decode(cipher, Base64.DEFAULT);
		if (key == null)
			key = generateKey(pass.toCharArray());
		// With a length byte of 16, bytes 1 to 16 are the IV and byte 17 onward the ciphertext;
		// input not made by encrypt throws here or in doFinal.
		byte[] len = GeneralHelper.subByteArray(ciphertext, 0, 1);
		byte[] iv = GeneralHelper.subByteArray(ciphertext, 1, len[0] + 1);
		byte[] newArray = GeneralHelper.subByteArray(ciphertext, len[0] + 1, ciphertext.length);
		return decrypt(newArray, key, iv);
	}

	private String decrypt(byte[] ciphertext, SecretKey secret, byte[] iv) throws NoSuchPaddingException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException {
		if (cipher == null)
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		// The cipher field is shared with encrypt and set up again on each call, so an instance
		// handles one operation at a time.
		cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));

		return new String(cipher.doFinal(ciphertext), "UTF-8");
	}

}
