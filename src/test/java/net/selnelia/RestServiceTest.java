/*
 * Robolectric tests of RestService against a local ApiServer stub, which is started before each
 * test and stopped after it. The stub listens on the port taken from the api_host string resource,
 * using a key store and password passed in as system properties. One test creates a user, then
 * uploads, downloads and deletes a note for that user. The other suggests an article and reads it
 * back.
 */
package net.selnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import net.selnelia.domain.Article;
import net.selnelia.domain.Note;
import net.selnelia.domain.User;
import net.selnelia.stub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class RestServiceTest extends AppTestBase {

    /**
     * A new stub is made for each test, so the notes a test downloads are only those it uploaded.
     */
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        String host = RuntimeEnvironment.getApplication().getString(R.string.api_host);
        server = new ApiServer();
        // The port is the text after the first colon of api_host; for example "localhost:8443"
        // gives 8443. api_host must therefore contain a colon followed by a number.
        server.start(Integer.parseInt(host.substring(host.indexOf(':') + 1)),
                System.getProperty("stub.keystore"), System.getProperty("stub.storepass"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void notesAreUploadedDownloadedAndDeletedForTheCreatedUser() {
        MainActivity main = start(MainActivity.class, StartTest.launchIntent()).get();
        RestService rest = main.getRestservice();

        RestService.RestResponse<User> created = rest.createUser(new User());
        assertFalse(created.isError());
        assertNotNull(created.getResult().getId());
        // Saved as USER_ID so the note calls below act for this user.
        Prefs.put(main, Prefs.USER_ID, created.getResult().getId().longValue());

        NoteListTest.insertNote("week", "Week", new Date(), "system-milk", "system-bread");
        // The note is read back through the DAO so the upload sends what the app itself would
        // send.
        Note note = main.getNoteDAO().findNoteById("week", null);
        assertFalse(rest.uploadNote(note).isError());

        RestService.RestResponse<List<Note>> downloaded = rest.downloadNotes();
        assertEquals(1, downloaded.getResult().size());
        assertEquals("Week", downloaded.getResult().get(0).getTitle());
        // The two inserted articles make two items.
        assertEquals(2, downloaded.getResult().get(0).getNumItems());

        assertFalse(rest.deleteNote("week").isError());
        // A second delete finds nothing: it is an error with status 404, and the download is then
        // empty.
        RestService.RestResponse<Note> again = rest.deleteNote("week");
        assertTrue(again.isError());
        assertEquals(404, again.getStatusCode());
        assertEquals(0, rest.downloadNotes().getResult().size());
    }

    @Test
    public void anArticleIsSuggested() {
        MainActivity main = start(MainActivity.class, StartTest.launchIntent()).get();
        Article article = main.getArticleDAO().findByPattern("Milk").get(0);

        RestService.RestResponse<Void> response = main.getRestservice().uploadArticle(article, "en", "US");

        // Any 2xx status counts as success.
        assertTrue(response.getStatusCode() / 100 == 2);
        assertEquals("Milk", server.getArticles().get(0).get("title"));
        assertEquals("Dairy", server.getArticles().get(0).get("category"));
        assertEquals(200, main.getRestservice().getArticle(article, "en", "US").getStatusCode());
    }
}
