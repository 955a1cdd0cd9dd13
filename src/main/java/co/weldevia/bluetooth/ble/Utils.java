/*
 * Helpers for talking to locks: little-endian byte conversion, answering a lock's challenge,
 * logging, and AES block encryption. encryptChallengeOfOwnedBike chooses between a fixed-challenge
 * shortcut and AES with the owned lock's stored key. The AES path goes through encryptDecrypt,
 * which reverses byte order around the cipher.
 */
package co.weldevia.bluetooth.ble;

import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import co.weldevia.WeldeviaApplication;
import co.weldevia.utility.tools.GeneralHelper;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
	/**
	 * Passed to Bytes16.subtract when the challenge equals BASIC_CHALLENGE.
	 */
	private static final Integer BASIC_ENCODING_KEY = 10;
	/**
	 * Compared with the challenge's hex form to choose the basic path.
	 */
	private static final String BASIC_CHALLENGE = "100f0e0d0c0b0a09080706050403020b";

	// Java has no unsigned datatype

    public static long bytesToLong (byte[] bytes){

        // Reads bytes little-endian: {0x01, 0x02} gives 1 + (2 << 8) = 513.
        long result = 0;

        for (int i = 0; i < bytes.length; i++) {

            // Masking with 0xFFL stops sign extension, so a byte of -1 adds 255 rather than -1.
            result += ((bytes[i] & 0xFFL) << (8 * i));

        }

        return  result;
    }

    public static byte[] reverseBytes (byte[] bytes){

        // {1, 2, 3} becomes {3, 2, 1}; an empty array gives an empty array.
        byte[] reversed = new byte[bytes.length];

        for(int i = 0; i < bytes.length; i++){

            reversed[i] = bytes[bytes.length - i - 1];

        }
        return reversed;
    }

	public static Bytes16 encryptChallengeOfOwnedBike(Bytes16 challenge,
                                                             String serial_nr) {
		Bytes16 challengeResponse;
		if (BASIC_CHALLENGE.equals(challenge.toHexString())) {
			Log.i("AES", "encryption with basic algorithm");
			challengeResponse = challenge.subtract(BASIC_ENCODING_KEY);
		} else {
			Log.d("AES", "encryption with aes algorithm");
			challengeResponse = new Bytes16(
					encrypt(new Bytes16(GeneralHelper.getOwnLock(serial_nr).key)
									.getBytes(), challenge.getBytes()));
		}
		return challengeResponse;
	}

	public static void makeText(final String str) {
		if (str != null)
			Log.e("Main", str);
	}

	public static void makeText(Handler handler, final ViewGroup activityLog,
			final String str) {

		// The view is added later on the handler's thread, so the log line below is written before
		// the text appears.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (activityLog != null) {
					TextView textView = new TextView(WeldeviaApplication.context);
					textView.setText(str);
					activityLog.addView(textView);
				}
			}
		});

		Log.i("Main", str);
	}

	public static byte[] encrypt(byte[] raw, byte[] clear) {
		return encryptDecrypt(raw, clear, true);
	}

	public static byte[] decrypt(byte[] raw, byte[] encrypted) {
		return encryptDecrypt(raw, encrypted, false);
	}

	private static byte[] encryptDecrypt(byte[] raw, byte[] src, boolean enc) {
		// The key must suit AES (16, 24 or 32 bytes), or an InvalidKeyException makes this return
		// null.
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding"); // "algorithm/mode/padding"
			// encrypt() runs the cipher in decrypt mode and decrypt() in encrypt mode
			int mode = enc ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
			cipher.init(mode, skeySpec); // skeySpec is the key
			// NoPadding needs input whose length is a multiple of 16 bytes. Input and output are
			// both reversed, so callers work in the opposite byte order from the cipher.
			byte[] decrypted = cipher.doFinal(reverseBytes(src));

			return reverseBytes(decrypted);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		// Every caught failure ends here, so callers receive null.
		return null;
	}

}
