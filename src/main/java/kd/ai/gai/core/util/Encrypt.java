/*
 * Encrypts and decrypts prompt text; both directions build their cipher through cipher(). encrypt
 * generates a random IV and puts it in front of the AES/GCM output. decrypt splits the decoded
 * bytes back into IV and ciphertext. The key is read from a system property on every call. A wrong
 * key or altered data makes GCM tag checking fail inside doFinal, and that failure surfaces as
 * KDBizException.
 */
package kd.ai.gai.core.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

/**
 * 提示词加密：AES/GCM，密钥由配置项 prompt.encrypt.key 经 SHA-256 得出；密文为 Base64（12 字节 IV + 密文）；运行加密的提示词时由 PromptService 解密
 */
public class Encrypt {

    private static final String KEY_SETTING = "prompt.encrypt.key";
    /**
     * A 12-byte IV, the usual length for GCM.
     */
    private static final int IV_LENGTH = 12;

    private Encrypt() {
    }

    public static String encrypt(Prompt prompt) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV per call means the same prompt encrypts to a different string each
            // time.
            new SecureRandom().nextBytes(iv);
            // GCM output is the plaintext plus a 16-byte tag. A 10-byte UTF-8 prompt gives 26
            // bytes, 38 with the IV, and 52 Base64 characters.
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(prompt.getPrompt().getBytes(StandardCharsets.UTF_8));
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException e) {
            throw new KDBizException("提示词加密失败：" + e.getMessage());
        }
    }

    /**
     * encrypt 所得密文还原为提示词（同一密钥）
     */
    public static String decrypt(String ciphertext) {
        try {
            byte[] data = Base64.getDecoder().decode(ciphertext);
            // The first 12 bytes are the IV, and the rest is ciphertext plus tag. Malformed Base64
            // raises IllegalArgumentException, which is caught below.
            byte[] text = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH)).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(text, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KDBizException("提示词解密失败：" + e.getMessage());
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        // Read from JVM system properties each time. An empty or missing value fails with
        // KDBizException before any crypto work, and encrypt's catch does not wrap it.
        String key = System.getProperty(KEY_SETTING);
        if (StringUtils.isEmpty(key)) {
            throw new KDBizException("未配置提示词加密密钥：" + KEY_SETTING);
        }
        // Hashing turns a passphrase of any length into a 32-byte AES-256 key.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the GCM authentication tag length in bits.
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
