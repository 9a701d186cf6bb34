package org.welvevio.io;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;
import org.welvevio.io.NQuadsLoader.NqParser;
import org.welvevio.io.NQuadsLoader.StringLiteral;
import org.welvevio.io.NQuadsLoader.Token;

public class NQuadsLoaderTest
{
    private static final String S = "<http://x/s> <http://x/p> ";

    private static NqParser parser( String text )
    {
        return new NqParser( new StringReader( text ) );
    }

    @Test
    public void undoesEscapes() throws IOException
    {
        Token[] t = parser( S + "\"a\\tb\\n\\\"q\\\" \\\\ \\u00e9 \\U0001F600 \\'\" .\n" ).readNextTriple();
        assertTrue( t[2] instanceof StringLiteral );
        assertEquals( "a\tb\n\"q\" \\ \u00e9 \uD83D\uDE00 '", t[2].toString() );
    }

    @Test
    public void countsLinesAndEndsWithNull() throws IOException
    {
        NqParser p = parser( S + "<http://x/o> .\n\n# comment\n" + S + "\"v\" <http://x/g> .\n" );
        assertEquals( 3, p.readNextTriple().length );
        assertEquals( 1, p.getLineNumber() );
        Token[] t = p.readNextTriple();
        assertEquals( 4, p.getLineNumber() );
        assertEquals( 4, t.length );
        assertEquals( "<http://x/g>", t[3].toString() );
        assertNull( p.readNextTriple() );
    }

    @Test
    public void tellsLiteralsFromOtherObjects() throws IOException
    {
        NqParser p = parser( S + "<http://x/o> .\n" + S + "_:b1 .\n"
                + S + "\"chat\"@fr .\n" + S + "\"5\"^^<http://x/int> .\n" );
        Token[] uri = p.readNextTriple();
        Token[] blank = p.readNextTriple();
        assertFalse( uri[2] instanceof StringLiteral );
        assertEquals( "<http://x/o>", uri[2].toString() );
        assertFalse( blank[2] instanceof StringLiteral );
        assertEquals( "_:b1", blank[2].toString() );
        StringLiteral lang = (StringLiteral)p.readNextTriple()[2];
        StringLiteral typed = (StringLiteral)p.readNextTriple()[2];
        assertEquals( "chat", lang.toString() );
        assertEquals( "@fr", lang.suffix );
        assertEquals( "5", typed.toString() );
        assertEquals( "^^<http://x/int>", typed.suffix );
    }

    @Test
    public void rejectsMalformedStatementNamingLine() throws IOException
    {
        NqParser p = parser( S + "<http://x/o> .\n" + S + "\"unterminated .\n" );
        p.readNextTriple();
        try {
            p.readNextTriple();
            fail( "expected IOException" );
        } catch( IOException e ) {
            assertTrue( e.getMessage(), e.getMessage().startsWith( "Line 2" ) );
        }
    }
}
