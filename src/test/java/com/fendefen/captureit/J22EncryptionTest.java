package com.fendefen.captureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.fendefen.captureit.activities.MainActivity;
import com.fendefen.captureit.fragments.FormsListFragment;
import com.fendefen.captureit.helpers.AESEncryption;

import org.junit.Test;

/** J22: a secured field's value is AES-encrypted under a key made for the logged-on user, form and field. */
public class J22EncryptionTest extends AppTest {

    @Test
    public void valueEncryptedForTheLoggedOnUserDecryptsBack() throws Exception {
        MainActivity activity = start();
        typeAndLogin(activity, "bwilson", "Password1");
        waitUntil("the forms list", () -> shownFragment(activity) instanceof FormsListFragment);

        String secret = "Key safe 4711 \u00e9";
        String encrypted = new AESEncryption(200, 4).encrypt(secret);
        assertNotEquals(secret, encrypted);
        assertEquals(secret, new AESEncryption(200, 4).decrypt(encrypted));
        // Another field's key reads something else.
        assertNotEquals(encrypted, new AESEncryption(200, 5).encrypt(secret));
    }
}
