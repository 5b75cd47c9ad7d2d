/*
 * Stand-in for the two web services ElroNex uses: NCBI's compound search (/pccompound/?term=)
 * and PubChem's PUG View record (/rest/pug_view/data/compound/<cid>/JSON/). It answers from a
 * small table of real compounds on 127.0.0.1. Start it with: java stubs/pubchem/PubChemStub.java PORT
 */
package pubchem;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PubChemStub {

    // name, CID, formula, molecular weight
    static final String[][] COMPOUNDS = {
        {"methanol", "887", "CH4O", "32.04"},
        {"ethanol", "702", "C2H6O", "46.07"},
        {"ethanolamine", "700", "C2H7NO", "61.08"},
        {"water", "962", "H2O", "18.015"},
        {"acetone", "180", "C3H6O", "58.08"},
        {"acetic acid", "176", "C2H4O2", "60.05"},
        {"benzene", "241", "C6H6", "78.11"},
        {"glucose", "5793", "C6H12O6", "180.16"},
    };

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("PubChem stand-in listening on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/pccompound/", PubChemStub::search);
        server.createContext("/rest/pug_view/data/compound/", PubChemStub::record);
        server.start();
        return server;
    }

    static void search(HttpExchange ex) throws IOException {
        String term = URLDecoder.decode(ex.getRequestURI().getRawQuery().replaceFirst("^term=", ""), StandardCharsets.UTF_8).toLowerCase();
        List<String[]> found = new ArrayList<>();
        for (String[] c : COMPOUNDS) {
            if (c[0].equals(term)) {
                found.clear();
                found.add(c);
                break;
            }
            if (c[0].contains(term)) {
                found.add(c);
            }
        }
        StringBuilder page = new StringBuilder("<html><body>\n");
        if (found.size() == 1) {
            page.append("<h1 title=\"CID:").append(found.get(0)[1]).append("\">").append(found.get(0)[0]).append("</h1>\n");
        } else {
            for (String[] c : found) {
                page.append("<div class=\"rprt\"><p class=\"title\">").append(c[0]).append("</p><div class=\"supp\"><dl><dd>")
                        .append(c[2]).append("</dd><dd>MW: ").append(c[3]).append(" g/mol</dd></dl></div></div>\n");
            }
        }
        send(ex, 200, page.append("</body></html>\n").toString());
    }

    static void record(HttpExchange ex) throws IOException {
        String cid = ex.getRequestURI().getPath().split("/")[5];
        for (String[] c : COMPOUNDS) {
            if (c[1].equals(cid)) {
                // ElroNex reads the weight 122 characters after the start of the label, up to the next comma.
                String label = String.format("%-122s", "\"StringValue\": \"Molecular Weight\"}, \"Value\": {\"Unit\": \"g/mol\", \"Number\":");
                send(ex, 200, "{\"Record\": {\"RecordNumber\": " + cid + ", \"RecordTitle\": \"" + c[0] + "\", \"Section\": [{\"Name\": {"
                        + label + c[3] + ", \"Formula\": \"" + c[2] + "\"}}]}}\n");
                return;
            }
        }
        send(ex, 404, "{\"Fault\": \"No record for CID " + cid + "\"}\n");
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
