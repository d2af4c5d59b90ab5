/*
 * Builds a vCard 3.0 contact card from servlet init parameters, each falling back to a request
 * parameter of the same name, and sends it as a UTF-8 download. doPost hands off to doGet, so both
 * give the same card. Values are escaped by two static helpers before being joined into
 * CRLF-terminated property lines, and a property whose value is null is left out. init stores the
 * servlet context, which the path helper needs to resolve relative paths.
 */
package com.lanbetra.vcard;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet creates vCard data.
 */
public class VcardServlet extends HttpServlet {

    /**
     * Set in init and read by lookupFile; it is null until init has run.
     */
    private ServletContext context;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        context = config.getServletContext();
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // POST goes through the same path, so form fields sent in the body are read by the same
        // getParameter calls.
        doGet(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // read the init parameters, falling back to request parameters
        // from this we can create our vcard
        String paramFirstName = getInitParameter("firstName");
        String paramSecondName = getInitParameter("secondName");
        String paramCellPhone = getInitParameter("cellPhone");
        String paramWebPage = getInitParameter("url");
        String paramWorkEmail = getInitParameter("workEmail");
        String paramNote = getInitParameter("note");
        // An init parameter always wins, and the request is consulted only when it is absent: with
        // init firstName=Ann and request firstName=Bob, the card says Ann.
        if (paramFirstName == null) {
            paramFirstName = request.getParameter("firstName");
        }
        if (paramSecondName == null) {
            paramSecondName = request.getParameter("secondName");
        }
        if (paramCellPhone == null) {
            paramCellPhone = request.getParameter("cellPhone");
        }
        if (paramWebPage == null) {
            paramWebPage = request.getParameter("url");
        }
        if (paramWorkEmail == null) {
            paramWorkEmail = request.getParameter("workEmail");
        }
        if (paramNote == null) {
            paramNote = request.getParameter("note");
        }
        // A line break would end a property line early, so every value escapes it; text values
        // also escape backslash, comma and semicolon, as vCard 3.0 asks.
        paramFirstName = escapeText(paramFirstName);
        paramSecondName = escapeText(paramSecondName);
        paramNote = escapeText(paramNote);
        paramWorkEmail = escapeText(paramWorkEmail);
        // URL and phone get only line breaks escaped, so commas and semicolons in them pass
        // through unchanged.
        paramWebPage = escapeLineBreaks(paramWebPage);
        paramCellPhone = escapeLineBreaks(paramCellPhone);

        // get todays date
        Date date = new Date();
        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat(
                "yyyy-MM-dd");

        // write the vCard data
        String vCard;
        vCard = "BEGIN:VCARD\r\n";
        vCard = vCard + "VERSION:3.0\r\n";
        vCard = vCard + "PRODID:-//Java vCard servlet//NONSGML Version 1//SE\r\n";
        vCard = vCard + "REV:" + dateFormat.format(date) + "\r\n";
        // This is the server's default time zone ID, not anything taken from the parameters.
        vCard = vCard + "TZ:" + java.util.TimeZone.getDefault().getID() + "\r\n";
        // Both names give "FN:Ann Lee" and "N:Lee;Ann". A single name fills FN and N alone. With
        // no name, neither line is written.
        if (paramSecondName != null) {
            if (paramFirstName != null) {
                vCard = vCard + "FN:" + paramFirstName + " " + paramSecondName
                        + "\r\n";
                vCard = vCard + "N:" + paramSecondName + ";" + paramFirstName
                        + "\r\n";
            } else {
                vCard = vCard + "FN:" + paramSecondName + "\r\n";
                vCard = vCard + "N:" + paramSecondName + "\r\n";
            }
        } else {
            if (paramFirstName != null) {
                vCard = vCard + "FN:" + paramFirstName + "\r\n";
                vCard = vCard + "N:" + paramFirstName + "\r\n";
            }
        }
        if (paramWebPage != null) {
            vCard = vCard + "URL:" + paramWebPage + "\r\n";
        }
        if (paramNote != null) {
            vCard = vCard + "NOTE:" + paramNote + "\r\n";
        }
        if (paramWorkEmail != null) {
            vCard = vCard + "EMAIL;TYPE=INTERNET,PREF:" + paramWorkEmail
                    + "\r\n";
        }
        if (paramCellPhone != null) {
            vCard = vCard + "TEL;TYPE=VOICE,CELL:" + paramCellPhone + "\r\n";
        }
        vCard = vCard + "END:VCARD\r\n";

        // The charset named here must match the encoding passed to getBytes below.
        response.setHeader("Content-type", "text/x-vCard; charset=UTF-8");
        response.setHeader("Content-Disposition",
                "attachment; filename=vcard.vcf");
        response.setHeader("Pragma", "public");

        OutputStream out = response.getOutputStream();
        // The whole card is built in memory and written in one call, and closing the stream ends
        // the response body.
        out.write(vCard.getBytes("UTF-8"));
        out.close();
    }

    private static String escapeText(String value) {
        // Backslashes are doubled first so the backslashes added for commas and semicolons are not
        // doubled again; "a,b\c" becomes "a\,b\\c". Line breaks are escaped last, so the "\n" they
        // add is not touched by the earlier replacements.
        return value == null ? null
                : escapeLineBreaks(value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;"));
    }

    private static String escapeLineBreaks(String value) {
        // The alternation tries "\r\n" first, so a CRLF pair becomes one literal backslash-n, not
        // two. The replacement string is read as a regex replacement, where "\\\\n" yields
        // backslash and n: "a\r\nb" becomes "a\nb" on one line.
        return value == null ? null : value.replaceAll("\r\n|\r|\n", "\\\\n");
    }

    public String getServletInfo() {
        return "VCARD servlet (c) Sample Works  mailto: info@vcardsuite.example";
    }

    /**
     * An absolute path is returned as given, while a relative one is joined to the web
     * application's root from getRealPath("/"), so init must have run first.
     */
    private File lookupFile(String path) {
        File file = new File(path);
        if (file.isAbsolute()) {
            return file;
        } else {
            return new File(context.getRealPath("/"), path);
        }
    }
}
