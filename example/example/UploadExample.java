package example;

import com.telnolix.sdk.api.ItemApi;
import com.telnolix.sdk.api.ItemListLoader;
import com.telnolix.sdk.auth.TelnolixAuthentication;
import com.telnolix.sdk.crypto.CertifiedKeyPair;
import com.telnolix.sdk.crypto.RsaKeyHelper;
import com.telnolix.sdk.model.Item;
import com.telnolix.sdk.result.Response;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads a file into a new folder as the first user of stubs/users.json, lists the items and
 * downloads the file again. Arguments: the server's base URL (ending with "/"), the file to upload
 * and the path to download it to.
 */
public class UploadExample {

    /**
     * Any failure, from a missing argument to an error reply, is printed rather than thrown, and
     * the process still exits with status 0.
     */
    public static void main(String[] args) {
        try {
            TelnolixAuthentication auth = authFor(args[0], readUsers().getJSONObject(0));
            Response me = ItemListLoader.checkToken(auth);
            if (me.isError()) {
                throw new IllegalStateException(me.error);
            }
            // The ids come from the token check's reply, not from users.json, and are set before
            // any item is saved.
            auth.setUser_id(me.object.getInt("id"));
            auth.setGroup_id(me.object.getInt("group_id"));

            Item folder = new Item(Item.ITEM_HAS_NO_PARENT, "Example folder");
            // The new id is in the first element of the reply's array; the file below needs it as
            // its parent.
            folder.setId(ItemApi.saveItem(folder, null, auth).array.getJSONObject(0).getInt("id"));

            Path source = Path.of(args[1]);
            String name = source.getFileName().toString();
            // Only a dot after the first character splits the name: "report.tar.gz" gives title
            // "report.tar" and extension "gz", while ".profile" keeps the whole name and an empty
            // extension.
            int dot = name.lastIndexOf('.');
            Item file = new Item(folder.getId(), dot > 0 ? name.substring(dot + 1) : "", "application/octet-stream",
                    dot > 0 ? name.substring(0, dot) : name, Item.ITEM_STATE_LOCKED);
            file.setId(ItemApi.saveItem(file, null, auth).array.getJSONObject(0).getInt("id"));

            try (InputStream in = new FileInputStream(source.toFile())) {
                // get() blocks until the upload ends; a checked read failure arrives as an error
                // Response, an unchecked one as an ExecutionException.
                Response uploaded = (Response) ItemApi.uploadItem(file, in, auth).get();
                if (uploaded.isError()) {
                    throw new IllegalStateException(uploaded.error);
                }
            }

            for (Item item : new ItemListLoader(auth).getItemList()) {
                System.out.println("item " + item.getId() + ": " + item.getFullTitle() + ", " + item.getSize()
                        + " bytes, state " + item.getState());
            }

            try (OutputStream out = new FileOutputStream(args[2])) {
                // get() waits for every fragment to be written before the stream is closed, so the
                // size printed below is the complete file.
                ItemApi.downloadItem(out, file, auth).get();
            }
            System.out.println("downloaded " + Files.size(Path.of(args[2])) + " bytes to " + args[2]);
        } catch (Exception e) {
            System.out.println("error: " + e);
        }
        // The library's thread pools linger after the work is done, so the example ends itself.
        System.exit(0);
    }

    public static JSONArray readUsers() throws IOException {
        return new JSONArray(Files.readString(Path.of("stubs", "users.json")));
    }

    /** The caller's part: the base URL, the user's token and a key pair of the user's keys. */
    public static TelnolixAuthentication authFor(String baseUrl, JSONObject user) {
        CertifiedKeyPair keys = new CertifiedKeyPair(RsaKeyHelper.parsePrivateKey(user.getString("rsa_private")),
                RsaKeyHelper.parsePublicKey(user.getString("rsa_public")));
        keys.setSecondaryPublicKey(RsaKeyHelper.parsePublicKey(user.getString("rsa_public_main")));
        TelnolixAuthentication auth = new TelnolixAuthentication();
        auth.setBaseUrl(baseUrl);
        auth.setAuthToken(user.getString("token"));
        auth.setTelnolixKeys(keys);
        return auth;
    }
}
