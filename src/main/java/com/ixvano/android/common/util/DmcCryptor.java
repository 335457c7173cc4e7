/*
 * Wraps a pair of javax.crypto Cipher objects, one set up for decryption and one for encryption,
 * both built from the same secret key and algorithm name. The key comes either straight from raw
 * bytes or from a KeyGenerator fed by a SecureRandom seeded with the UTF-8 bytes of a string. Both
 * constructors end in init, which must have run before encrypt or decrypt is used. Checked
 * security and encoding exceptions are rethrown as the unchecked DmcException.
 */
package com.ixvano.android.common.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化、複合化処理クラス
 */
public class DmcCryptor {
	/** 復号処理 */
	private Cipher decipher;

	/** 暗号処理 */
	private Cipher encipher;

	/**
	 * コンストラクタ。
	 * @param key 鍵となるバイトデータ
	 * @param algorithm アルゴリズム名
	 */
	public DmcCryptor(byte[] key, String algorithm) {
		// The bytes are used as key material as given; an empty or null array makes SecretKeySpec
		// throw IllegalArgumentException before init runs, and a length the algorithm rejects
		// fails inside init as a DmcException.
		SecretKeySpec secretKey = new SecretKeySpec(key, algorithm);
		init(algorithm, secretKey);
	}

	/**
	 * コンストラクタ。
	 * @param seed 鍵生成のシード値となる文字列。
	 * @param algorithm アルゴリズム名
	 */
	public DmcCryptor(String seed, String algorithm) {
		try {
			//暗号化鍵の生成
			KeyGenerator kgen = KeyGenerator.getInstance(algorithm);
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");

			//乱数の種の設定（キー文字列の設定）
			sr.setSeed(seed.getBytes("UTF-8"));
			// The seed is applied before kgen.init so the generator draws its key bits from this
			// seeded source; 128 is the requested key size in bits.
			kgen.init(128, sr);

			SecretKey skey = kgen.generateKey();
			// Only the encoded bytes are kept and rewrapped in a SecretKeySpec, so both
			// constructors hand init the same kind of key.
			byte[] raw = skey.getEncoded();

			init(algorithm, new SecretKeySpec(raw, algorithm));
		} catch (GeneralSecurityException e) {
			throw new DmcException("Security error.", e);
		} catch (UnsupportedEncodingException e) {
			throw new DmcException("Encoding error.", e);
		}
	}

	/**
	 * 処理の初期化
	 * @param algorithm アルゴリズム名
	 * @param secretKey 秘密鍵データ
	 */
	void init(String algorithm, SecretKeySpec secretKey) {
		try {
			// Two Cipher instances are kept because one object holds one mode; with both prepared
			// here, encrypt and decrypt can alternate without re-initialising.
			decipher = Cipher.getInstance(algorithm);
            decipher.init(Cipher.DECRYPT_MODE, secretKey);
            encipher = Cipher.getInstance(algorithm);
            encipher.init(Cipher.ENCRYPT_MODE, secretKey);
		} catch (GeneralSecurityException e) {
			throw new DmcException("Security error.", e);
		}
	}

	/**
	 * 暗号化。
	 * @param clear 暗号化対象のバイトデータ。
	 * @return 暗号化したバイトデータ
	 */
	public byte[] encrypt(byte[] clear) {
		try {
			// doFinal handles the whole array in one call and leaves the cipher ready in its
			// initialised mode, so the same object serves the next call.
			return encipher.doFinal(clear);
		} catch (GeneralSecurityException e) {
			throw new DmcException("Security error.", e);
		}
	}

	/**
	 * 復号化。
	 * @param encrypted 復号化対象のバイトデータ。
	 * @return 復号化したバイトデータ
	 */
	public byte[] decrypt(byte[] encrypted) {
		try {
			return decipher.doFinal(encrypted);
		} catch (GeneralSecurityException e) {
			throw new DmcException("Security error.", e);
		}
	}
}
