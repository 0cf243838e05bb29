package zentaro.utils.ini;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 * Represents commonly used <i>*.ini</i> configuration file. It can read a
 * file into memory, parse it, get its contents as section names and key/value
 * pairs, and write it back to a file. Comments starting with ';' and
 * leading and trailing whitespace around sections, keys and values are
 * <b>not</b> kept - they're cut off.<br>
 * </p>
 * @see java.util.Map
 * @see java.util.Set
 * @see java.util.Iterator
 */
public class INIFile
{
    /**
     * Section storage.
     */
    private SectionsSet sections = new SectionsSet();

    /**
     * Returns a set of available sections. Sorry for the lack of Generics ^^
     * @return sections - a set of INISection objects
     */
    public Set getSections()
    {
        // This is the live set, not a copy; sections added or removed through it are what writeTo
        // writes.
        return sections;
    }

    /**
     * Returns the section you ask for.
     * @param sName section name ({@code null} for the unnamed section)
     * @return section indicated by {@code sName} or {@code null} if there is no
     *   such section in the file.
     */
    public INISection getSection(String sName)
    {
        // After parsing the unnamed section always exists, even if empty, so null finds it; a file
        // built with the empty constructor has none and returns null.
        return sections.getSection(sName);
    }

    /**
     * Writes this file to a file.
     * @param filename where to write this file
     * @throws IOException if writing fails
     */
    public void writeTo(String filename) throws IOException
    {
        // get the output stream
        OutputStream os = new BufferedOutputStream(new FileOutputStream(filename));
        // The writer made by writeTo(OutputStream) is never closed; its buffered text reaches os
        // only because writeTo(Writer) flushes it. The finally closes the file even when writing
        // throws.
        try
        {
            // and redirect to more general method
            writeTo(os);
        }
        finally // just in case there were errors
        {
            // close the file
            os.close();
        }
    }

    /**
     * Writes this file to a file using <b>encoding</b>.
     * @param filename where to write this file
     * @param encoding character encoding to use
     * @throws IOException if writing fails
     */
    public void writeTo(String filename, String encoding) throws IOException
    {
        // get the output stream
        OutputStream os = new BufferedOutputStream(new FileOutputStream(filename));
        // An unsupported encoding name throws before anything is written; the file, already
        // created empty, is still closed.
        try
        {
            // and redirect to more general method
            writeTo(os, encoding);
        }
        finally // just in case there were errors
        {
            // close the file
            os.close();
        }
    }

    /**
     * Writes this file to a file.
     * @param to where to write this file
     * @throws IOException if writing fails
     */
    public void writeTo(File to) throws IOException
    {
        // get the output stream
        OutputStream os = new BufferedOutputStream(new FileOutputStream(to));
        // Same as the String overload.
        try
        {
            // and redirect to more general method
            writeTo(os);
        }
        finally // just in case there were errors
        {
            // close the file
            os.close();
        }
    }

    /**
     * Writes this file to a file using <b>encoding</b>.
     * @param to where to write this file
     * @param encoding character encoding to use
     * @throws IOException if writing fails
     */
    public void writeTo(File to, String encoding) throws IOException
    {
        // get the output stream
        OutputStream os = new BufferedOutputStream(new FileOutputStream(to));
        // Same as the String overload with an encoding.
        try
        {
            // and redirect to more general method
            writeTo(os, encoding);
        }
        finally // just in case there were errors
        {
            // close the file
            os.close();
        }
    }

    /**
     * Writes this file to an OutputStream.
     * @param os output stream to write this file
     * @throws IOException if writing fails
     */
    public void writeTo(OutputStream os) throws IOException
    {
        // create a writer and redirect to a more general method
        writeTo(new OutputStreamWriter(os));
    }

    /**
     * Writes this file to an OutputStream using <b>encoding</b>.
     * @param os output stream to write this file
     * @param encoding character encoding to use
     * @throws IOException if writing fails
     */
    public void writeTo(OutputStream os, String encoding) throws IOException
    {
        // create a writer and redirect to a more general method
        writeTo(new OutputStreamWriter(os, encoding));
    }

    /**
     * Writes this file to a writer.
     * @param wOut writer to write this file to
     * @throws IOException if writing fails
     */
    public void writeTo(Writer wOut) throws IOException
    {
        // check if we have been supplied a PrintWriter instead of some general
        // writer
        PrintWriter pOut = (wOut instanceof PrintWriter)
            ? (PrintWriter)wOut
            : new PrintWriter(wOut);

        // foreach section...
        for (Iterator sIter = sections.iterator(); sIter.hasNext(); )
        {
            // ...get the access to it...
            INISection currentS = (INISection)sIter.next();
            // if it's not unnamed, put a section declaration
            if (currentS.getName() != null)
            {
                // Named sections are preceded by an empty line. The unnamed section gets no
                // header, so its keys read back as unnamed only when it is written first; parsing
                // adds it first.
                pOut.println();
                // Names and values are written as stored; on reading back they are trimmed, text
                // from a ';' on is dropped, and a key ends at its first '='.
                pOut.println("[" + currentS.getName() + "]");
            }
            // ...and foreach value in that section...
            for (Iterator entries = currentS.keys(); entries.hasNext(); )
            {
                // ...get the key name...
                String keyName = (String)entries.next();
                // ...and write it along with its value
                pOut.println(keyName + "=" + currentS.getValue(keyName));
            }
        }

        // complete the output
        pOut.flush();
    }

    /**
     * Creates an empty ini file - one that currently has no <i>unnamed</i>
     * section.
     */
    public INIFile()
    {
        // no-op
    }

    /**
     * Creates ini file from a file.
     * @param file file to parse
     * @throws NullPointerException if {@code file} is {@code null}
     * @throws IOException if reading the file fails
     * @throws ParseException if the file is not a valid *.ini file
     */
    public INIFile(String file) throws IOException,ParseException
    {
        // Uses the platform default charset. The stream opened here is closed by the
        // BufferedReader constructor when parsing ends or fails.
        this (new InputStreamReader(new FileInputStream(file)));
    }

    /**
     * Creates ini file from a file.
     * @param file file to parse
     * @param encoding character encoding of the file
     * @throws NullPointerException if {@code file} is {@code null}
     * @throws IOException if reading the file fails
     * @throws ParseException if the file is not a valid *.ini file
     */
    public INIFile(String file, String encoding) throws IOException,ParseException
    {
        // Same as above, decoding with the given charset.
        this (reader(new FileInputStream(file), encoding));
    }

    /**
     * Creates ini file from a file.
     * @param file file to parse
     * @throws NullPointerException if {@code file} is {@code null}
     * @throws IOException if reading the file fails
     * @throws ParseException if the file is not a valid *.ini file
     */
    public INIFile(File file) throws IOException,ParseException
    {
        this (new InputStreamReader(new FileInputStream(file)));
    }

    /**
     * Creates ini file from a file.
     * @param file file to parse
     * @param encoding character encoding of the file
     * @throws NullPointerException if {@code file} is {@code null}
     * @throws IOException if reading the file fails
     * @throws ParseException if the file is not a valid *.ini file
     */
    public INIFile(File file, String encoding) throws IOException,ParseException
    {
        this (reader(new FileInputStream(file), encoding));
    }

    /**
     * Creates ini file from a stream.
     * @param from input stream to parse
     * @throws NullPointerException if {@code from} is {@code null}
     * @throws IOException if a method works wrong
     * @throws ParseException if the file is not a valid *.ini file
     */
    public INIFile(InputStream from) throws IOException,ParseException
    {
        // The caller's stream is closed once parsing finishes or fails.
        this (new InputStreamReader(from));
    }

    /**
     * Creates ini file from a stream.
     * @param from input stream to parse
     * @param encoding character encoding of the stream
     * @throws NullPointerException if {@code from} is {@code null}
     * @throws IOException if a method works wrong
     * @throws ParseException if the file is not a valid *.ini file
     */
    public INIFile(InputStream from, String encoding) throws IOException,ParseException
    {
        this (reader(from, encoding));
    }

    /**
     * Wraps the stream in a reader for the encoding, closing the stream when the encoding is not
     * supported, as parsing would have.
     */
    private static Reader reader(InputStream from, String encoding) throws IOException
    {
        try
        {
            return new InputStreamReader(from, encoding);
        }
        catch (IOException e)
        {
            from.close();
            throw e;
        }
    }

    /**
     * Creates ini file from a reader.
     * @param from reader to get file contents from
     * @throws NullPointerException if {@code from} is {@code null}
     * @throws IOException if a method works wrong
     * @throws ParseException if the file is not a valid *.ini file
     */
    public INIFile(Reader from) throws IOException,ParseException
    {
        // Buffering is needed for readLine.
        this (new BufferedReader(from));
    }

    /**
     * Creates ini file from a reader.
     * @param from reader to get file contents from
     * @throws NullPointerException if {@code from} is {@code null}
     * @throws IOException if a method works wrong
     * @throws ParseException if the file is not a valid *.ini file
     */
    public INIFile(BufferedReader from) throws IOException,ParseException
    {
        // The finally closes the reader even when a ParseException or IllegalArgumentException
        // stops the parse half-way.
        try
        {
            // starts as the unnamed section, later holds the section
            // currently being read
            INISection current = new INISection(null);
            // temporary string used for parsing file
            String temp;
            // line number we're at - starts at zero but will be incremented on
            // the first loop
            int lNum = 0;

            // read lines until eof:
            while ((temp = from.readLine()) != null)
            {
                // inc the line number
                lNum ++;

                // cut the comment and any whitespace
                temp = temp.trim();
                // Everything from the first ';' on is a comment, even inside a value: "path = a;b"
                // gives the value "a". A comment-only line becomes empty and is skipped.
                int nComment = temp.indexOf(';');
                // Trimming again lets "[a] ; note" be read as a header. The section in progress is
                // stored before the duplicate check so a header repeating it is caught; "[]" names
                // a section "", distinct from the unnamed one.
                if (nComment != -1) temp = temp.substring(0, nComment).trim();

                // possible actions:

                // new section coming
                if (temp.startsWith("[") && temp.endsWith("]"))
                {
                    // put the previous section to sections
                    sections.add(current);
                    // get the name (everything between brackets)
                    String sectionName = temp.substring(1, temp.length() - 1);
                    // see if such section exists
                    if (sections.contains(sectionName))
                        throw new ParseException("Duplicate section: " + sectionName
                            + " (line " + lNum + ")", -1);
                    // create a new section holder
                    current = new INISection(sectionName);
                    // carry on with next line
                    continue;
                }
                // whitespace
                else if (temp.equals("")) ;
                // else it is key/value pair
                else
                {
                    // get the equal position (the '=' sign)
                    int eq = temp.indexOf('=');
                    // A line with neither brackets nor '=' is an error. "=v" gives an empty key,
                    // and later '=' signs stay in the value. A repeated key in one section throws
                    // IllegalArgumentException from addValue, not ParseException.
                    if (eq == -1)
                        throw new ParseException("'=' missing: " + temp + " (line "
                            + lNum + ")", -1);
                    // put the pair to current section
                    current.addValue(temp.substring(0, eq).trim(),
                            temp.substring(eq + 1, temp.length()).trim());
                }
            } // while there are next lines to read
            // put the last section to sections
            sections.add(current);

        } // read the file
        finally
        {
            // close the file
            from.close();
        }
    } // ctor
} // class INIFile
