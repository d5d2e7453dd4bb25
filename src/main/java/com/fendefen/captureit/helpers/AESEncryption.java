/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, taking and returning
 * Base64 text for ciphertext. The key is the output of encryptSHA256 over a string joined from the
 * current user's ID and number, formListID, groupID and a constant, so the same user, form list
 * and group give the same key. encrypt and decrypt both reinitialise the one Cipher on each call.
 */
package com.fendefen.captureit.helpers;

import android.util.Base64;

import com.fendefen.captureit.classes.User;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryption
{
  private final Cipher cipher;
  private SecretKeySpec key;
  private AlgorithmParameterSpec spec;

  public AESEncryption(int formListID,int groupID) throws Exception
  {
    EncryptionClass encryptionClass =  new EncryptionClass();
    User user = MyApplication.getCurrentUser();

    String FENDEFEN = "ENCRYPTION_SALT_PLACEHOLDER";
    String keyS = user.getUserId()+
            user.getFendefenNo()+
            formListID+
            groupID+
            FENDEFEN;

    // The digest bytes become the raw AES key, so their length sets the key size.
    byte[] key = encryptionClass.encryptSHA256(keyS);

    cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
    this.key = new SecretKeySpec(key, "AES");
    // The same IV serves every call, and decrypt depends on this because no IV is stored with the
    // ciphertext.
    spec = getIV();
  }

  public AlgorithmParameterSpec getIV()
  {
    byte[] iv = Base64.decode("43uikhfaJiG9Lz8T51w9MA==", Base64.DEFAULT);
    return new IvParameterSpec(iv);
  }

  public String encrypt(String plainText) throws Exception
  {
    cipher.init(Cipher.ENCRYPT_MODE, key, spec);
    byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
    // Base64.DEFAULT can insert line breaks, which decrypt's decode accepts.
    return new String(Base64.encode(encrypted, Base64.DEFAULT), "UTF-8");
  }

  public String decrypt(String cryptedText) throws Exception
  {
    cipher.init(Cipher.DECRYPT_MODE, key, spec);
    byte[] bytes = Base64.decode(cryptedText, Base64.DEFAULT);
    byte[] decrypted = cipher.doFinal(bytes);
    return new String(decrypted, "UTF-8");
  }
}
