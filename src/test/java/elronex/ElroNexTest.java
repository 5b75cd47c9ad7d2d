/*
 * Runs ElroNex against the local PubChemStub. The two URL system properties are pointed at the
 * stub's port, typed answers are fed through a replaceable standard input, and standard output is
 * captured so the prompts can be checked. startStub runs once before all tests, capture runs
 * before each test and clears any answers, and restore runs after each test.
 */
package elronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import pubchem.PubChemStub;

public class ElroNexTest {

    private static HttpServer server;
    /**
     * Kept so that stopStub can put the real standard input back once all tests are done.
     */
    private static final InputStream stdin = System.in;
    /**
     * Static because the anonymous stream installed in startStub reads whichever buffer answer
     * assigned last; once that buffer is drained, read returns -1 as end of stream.
     */
    private static ByteArrayInputStream typed;
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startStub() throws IOException {
        // Port 0 lets the system pick a free port, and the base URL is then built from the port
        // that was actually bound.
        server = PubChemStub.start(0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("elronex.searchUrl", base + "/pccompound/?term=");
        System.setProperty("elronex.pubchemUrl", base + "/rest/pug_view/data/compound/");
        // ElroNex reads all answers through one Scanner, so each test swaps what this stream holds.
        System.setIn(new InputStream() {
            public int read() {
                return typed.read();
            }
        });
    }

    @AfterClass
    public static void stopStub() {
        server.stop(0);
        System.setIn(stdin);
    }

    @Before
    public void capture() {
        System.setOut(new PrintStream(printed, true));
        // An empty buffer means a test that types nothing reads end of stream at once instead of
        // answers left over from an earlier test.
        answer("");
    }

    @After
    public void restore() {
        System.setOut(stdout);
    }

    private void answer(String typed) {
        ElroNexTest.typed = new ByteArrayInputStream(typed.getBytes());
    }

    /**
     * Writes the names to a temporary input file, runs main with --infile and --outfile, and
     * returns the lines written to the output file.
     */
    private List<String> runMain(String names) throws IOException {
        File in = tmp.newFile("names.txt");
        File out = new File(tmp.getRoot(), "masses.txt");
        Files.writeString(in.toPath(), names);
        ElroNex.main(new String[] {"--infile", in.getPath(), "--outfile", out.getPath()});
        return Files.readAllLines(out.toPath());
    }

    @Test
    public void mainWritesEachDistinctSingleMatchOnceAndSkipsPlaceholders() throws IOException {
        // The repeated ethanol and the NR, NA and -- entries are meant to be dropped without a
        // search, so two lines and exactly two "Searching for" messages are expected.
        List<String> lines = runMain("ethanol\nwater\nethanol\nNR\nNA\n--\n");
        assertEquals(2, lines.size());
        assertEquals(Set.of("ethanol\t46.07", "water\t18.015"), new HashSet<>(lines));
        String log = printed.toString();
        // The limit of -1 keeps trailing empty pieces, so the number of pieces minus one equals
        // the number of occurrences, even when the text ends with a match.
        assertEquals(2, log.split("Searching for ", -1).length - 1);
        assertTrue(log.contains("Searching for ethanol") && log.contains("Searching for water"));
    }

    @Test
    public void severalMatchesAskAgainUntilTheAnswerIsAListedNumber() {
        // In the stub, "ethan" is contained in methanol, ethanol and ethanolamine and equals none
        // of them, so three choices are listed. 4 and -2 are refused as out of range, and 2 picks
        // ethanol at 46.07.
        answer("two\n4\n-2\n2\n");
        assertEquals(46.07, ElroNex.getMolarMass("ethan"), 0);
        String log = printed.toString();
        assertTrue(log.contains("two is not an integer!"));
        assertTrue(log.contains("4 is either too high or too low!"));
        assertTrue(log.contains("-2 is either too high or too low!"));
    }

    @Test
    public void noMatchTakesATypedMassOrSkipsTheName() throws IOException {
        // The stub has no name containing xyzzy. The answer 0 is read first, then abc is refused
        // as a number, and 12.5 becomes the returned mass.
        answer("0\nabc\n12.5\n");
        assertEquals(12.5, ElroNex.getMolarMass("xyzzy"), 0);
        assertTrue(printed.toString().contains("abc is not a number!"));
        // Answering -1 for xyzzy inside main leaves it out of the output, while water is still
        // written.
        answer("-1\n");
        assertEquals(List.of("water\t18.015"), runMain("xyzzy\nwater\n"));
    }

    @Test
    public void aMassThatCannotBeReadSkipsTheName() throws IOException {
        // the record service has no CID 404, so no JSON comes back
        assertEquals(-1.0, ElroNex.readJSON("<p title=\"CID:404\"></p>"), 0);
        // The search URL is pointed at the temporary folder, so appending the name "mixture"
        // resolves to this file: a one-entry listing with no MW line. Answering 1 picks it, and -1
        // comes back.
        Files.writeString(tmp.newFile("mixture").toPath(), "<div class=\"rprt\"><p class=\"title\">mixture</p>"
                + "<div class=\"supp\"><dl><dd>no formula</dd></dl></div></div>");
        String searchUrl = System.getProperty("elronex.searchUrl");
        System.setProperty("elronex.searchUrl", tmp.getRoot().toURI().toString());
        answer("1\n");
        try {
            assertEquals(-1.0, ElroNex.getMolarMass("mixture"), 0);
        } finally {
            System.setProperty("elronex.searchUrl", searchUrl);
        }
    }
}
