/*
 * Reads compound names line by line from an input file, looks each distinct name up once, and
 * writes a tab-separated name and mass line for each name that has a mass. main parses --infile
 * and --outfile, then calls getMolarMass for each new name. getMolarMass fetches a search page
 * through readSite and either passes a single-match page to readJSON or asks the user, through the
 * shared Scanner, to pick a result, type a mass or skip. A return of -1 marks a skipped name and
 * keeps it out of the output file.
 */
package elronex;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Scanner;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ElroNex {

    // One Scanner for all answers, so text it has buffered is not lost between names.
    private static final Scanner input = new Scanner(System.in);

    public static void main(String[] args) {
        String fileLocation = "./names.txt";
        String outfile = "./masses.txt";
        // Options may appear anywhere in args and a later one wins; the value is simply the next
        // argument, even if that is another flag.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--infile")) {
                if (i + 1 < args.length) {
                    fileLocation = args[i + 1];
                } else {
                    System.out.println("You must specify a file location!");
                    System.exit(0);
                }
            }
            if (args[i].equals("--outfile")) {
                if (i + 1 < args.length) {
                    outfile = args[i + 1];
                } else {
                    System.out.println("You must specify a file location!");
                    System.exit(0);
                }
            }
        }
        HashMap<String, Double> knownValues = new HashMap<>();
        Scanner sc = null;
        try {
            sc = new Scanner(new File(fileLocation));
        } catch (Exception e) {
            System.out.println(fileLocation + " not found! Use --infile <name> to specify a different file.");
            System.exit(1);
        }
        try {
            while (sc.hasNextLine()) {
                String name = sc.nextLine();
                // NR, NA and -- are treated as placeholders and never searched, and a repeated
                // name is looked up only once. A blank line is still searched.
                if (!knownValues.containsKey(name) && !name.equals("NR") && !name.equals("NA") && !name.equals("--")) {
                    System.out.println("Searching for " + name);
                    knownValues.put(name, getMolarMass(name));
                }
            }
            sc.close();
            StringBuilder output = new StringBuilder();
            // HashMap iteration order is unspecified, so output lines need not follow the input
            // order.
            for (String name : knownValues.keySet()) {
                if (knownValues.get(name) != -1) {
                    output.append(name).append("\t").append(knownValues.get(name)).append("\n");
                }
            }
            File f = new File(outfile);
            if (!f.exists()) {
                f.createNewFile();
            }
            // If the file cannot be written, nothing is written and no message is printed.
            if (f.canWrite()) {
                // The anonymous subclass writes and closes the file inside its instance
                // initializer, so all the work happens during construction.
                new BufferedWriter(new FileWriter(f)) {
                    {
                        write(output.toString());
                        close();
                    }
                };
            }
        } catch (Exception e) {
            System.out.println("An error has occured!");
            e.printStackTrace();
        }
    }

    /**
     * Concatenates the response lines without separators. On a bad URL or I/O error it prints the
     * stack trace and returns whatever was read so far, possibly an empty string, rather than
     * throwing.
     */
    public static String readSite(String urlString) {
        InputStream is = null;
        BufferedReader br;
        String line;
        StringBuilder sb = new StringBuilder();

        try {
            URL url = new URL(urlString);
            is = url.openStream();  // throws an IOException
            br = new BufferedReader(new InputStreamReader(is));

            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
            }
        }
        return sb.toString();

    }

    public static double getMolarMass(String name) {
        // The one-argument URLEncoder.encode uses the platform default charset, and spaces become
        // +.
        String url = System.getProperty("elronex.searchUrl", "https://www.ncbi.nlm.nih.gov/pccompound/?term=") + URLEncoder.encode(name);
        String site = readSite(url);
        Document d = Jsoup.parse(site);
        // a page carrying a CID title is a single direct match
        if (!site.replaceAll("title=\"CID:[0-9]+\"", "").equals(site)) {
            return readJSON(site);
        } else {
            Elements elems = d.getElementsByClass("rprt");
            if (elems.size() > 0) {
                System.out.println(elems.size() + " possible matches were found. Displaying the top " + Math.min(5, elems.size()));
                System.out.println("Enter the number of the best result, 0 if none, or -1 to skip");
                // Only the first five results are listed. A result missing its description or
                // title block is silently not printed, yet it still keeps its number.
                for (int i = 0; i < Math.min(elems.size(), 5); i++) {
                    Element e = elems.get(i);
                    try {
                        String desc = e.children().select("div.supp").first().text();
                        String title = e.children().select("p.title").first().text();
                        System.out.println((i + 1) + ": \n\tTitle\t\t" + title + "\n\tDescription:\t" + desc);
                    } catch (Exception e2) {

                    }
                }
            } else {
                System.out.println("No results found. Enter 0 to seach google or -1 to skip");
            }
            String in = "";
            int num;
            // The user types a 1-based choice and num is that choice minus one, so the accepted
            // range is -2 up to min(5, results) - 1. With 3 results, typing 4 gives num 3 and is
            // asked again, 0 gives -1 (manual entry), and -1 gives -2 (skip). With no results,
            // only 0 and -1 are accepted.
            do {
                // in starts empty, so the first pass prints nothing; on later passes it holds the
                // previous integer that fell out of range.
                if (!in.isEmpty()) {
                    System.out.println(in + " is either too high or too low!");
                }
                while (!(in = input.next()).matches("-?[0-9]+")) {
                    System.out.println(in + " is not an integer!");
                }
            } while ((num = Integer.parseInt(in) - 1) >= Math.min(5, elems.size()) || num < -2);
            if (num == -2) {
                return -1.0;
            } else if (num == -1) {
                System.out.print("Please enter the molar mass of " + name + " ");
                try {
                    // The browser is opened only as an aid and any failure is ignored; the prompt
                    // waits on the console either way.
                    if (Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().browse(new URI("https://www.google.com/search?q=" + URLEncoder.encode(name + " molecular weight")));
                    }
                } catch (Exception e) {
                }
                // Each non-numeric token is consumed and echoed until a number arrives.
                while (!input.hasNextDouble()) {
                    System.out.println(input.next() + " is not a number!");
                }
                return input.nextDouble();
            } else {
                try {
                    // The mass is the text of the second child of the first child of the
                    // description block, with everything but digits and dots removed; for example,
                    // "180.16 g/mol" becomes 180.16. A missing node or unparsable text falls into
                    // the catch.
                    return Double.parseDouble(elems.get(num).children().select("div.supp").first().children().get(0).children().get(1).text().replaceAll("[^0-9.]", ""));
                } catch (Exception e) {
                    System.out.println("Result " + (num + 1) + " has no molar mass, so " + name + " is skipped.");
                    return -1.0;
                }
            }
        }
    }

    /**
     * Takes the first CID on the page, fetches that compound's JSON record and reads its molecular
     * weight, returning -1 when none can be read.
     */
    public static double readJSON(String site) {
        System.out.println("Only 1 result found... using that result.");
        int ind = site.indexOf("title=\"CID:");
        // 11 is the length of title="CID:, and the id runs to the next quote; for example,
        // title="CID:2244" yields 2244.
        String id = site.substring(ind + 11, ind + 11 + site.substring(ind + 11).indexOf("\""));
        String link = System.getProperty("elronex.pubchemUrl", "https://pubchem.ncbi.nlm.nih.gov/rest/pug_view/data/compound/") + id + "/JSON/";
        String jsonText = readSite(link);
        // the numeric value sits at a fixed offset after the "Molecular Weight" label
        int mwInd = jsonText.indexOf("\"StringValue\": \"Molecular Weight\"") + 122;
        try {
            // The weight is read up to the next comma in the JSON text; without the label
            // (mwInd below 122) there is none to read.
            double mw = Double.parseDouble(mwInd < 122 ? "" : jsonText.substring(mwInd, mwInd + jsonText.substring(mwInd).indexOf(",")));
            System.out.println("Molecular Weight: " + mw);
            return mw;
        } catch (Exception e) {
            System.out.println("No molecular weight was found for CID " + id + ", so the name is skipped.");
            return -1.0;
        }
    }

}
