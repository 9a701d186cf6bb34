package org.welvevio.io;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.welvevio.FGraph;

/**
 *  Base for loaders of N-Quads files into a graph. Holds the target graph
 *  and provides the N-Quads parser that subclasses read statements with.
 */
public class NQuadsLoader
{
    protected FGraph graph;

    /**
     *  Whether subclasses should cache the nodes they resolve by id.
     */
    protected boolean cacheIds;

    public NQuadsLoader( FGraph graph, boolean cacheIds )
    {
        this.graph = graph;
        this.cacheIds = cacheIds;
    }

    /**
     *  A parsed N-Quads term, kept as written: "<uri>" or "_:label".
     */
    public static class Token
    {
        protected final String text;

        public Token( String text )
        {
            this.text = text;
        }

        public String toString()
        {
            return text;
        }
    }

    /**
     *  A string literal. The text is the unescaped value without quotes;
     *  the "@lang" or "^^<datatype>" suffix, if any, is kept apart.
     */
    public static class StringLiteral extends Token
    {
        protected final String suffix;

        public StringLiteral( String text, String suffix )
        {
            super( text );
            this.suffix = suffix;
        }
    }

    /**
     *  Reads N-Quads statements, one per line, from a Reader char by char.
     */
    public static class NqParser
    {
        private Reader in;
        private int ahead = -2;     // Lookahead char; -2 when none is read yet.
        private long line = 1;      // Line of the lookahead char.
        private long stmtLine;

        public NqParser( Reader in )
        {
            this.in = in;
        }

        /**
         *  Line of the statement last returned by readNextTriple, counting from 1.
         */
        public long getLineNumber()
        {
            return stmtLine;
        }

        /**
         *  Returns the subject, predicate, object and, when present, graph
         *  label of the next statement, or null at the end of input. The
         *  closing '.' is consumed. Blank and comment lines are skipped.
         */
        public Token[] readNextTriple() throws IOException
        {
            int c;
            while( true )
            {
                c = peek();
                if( c == -1 )
                    return null;
                if( c == '#' )
                    skipLine();
                else if( Character.isWhitespace( c ) )
                    next();
                else
                    break;
            }
            stmtLine = line;

            List<Token> terms = new ArrayList<Token>( 4 );
            while( true )
            {
                skipSpaces();
                c = peek();
                if( c == '.' )
                {
                    next();
                    break;
                }
                if( c == '\n' || c == -1 )
                    throw error( "statement does not end with '.'" );
                terms.add( readToken() );
            }

            skipSpaces();
            c = peek();
            if( c == '#' )
                skipLine();
            else if( c != '\n' && c != -1 )
                throw error( "unexpected text after '.'" );

            int n = terms.size();
            if( n < 3 || n > 4 )
                throw error( "expected 3 or 4 terms, found " + n );
            return terms.toArray( new Token[n] );
        }

        private Token readToken() throws IOException
        {
            int c = next();
            StringBuilder sb = new StringBuilder();
            if( c == '<' )
            {
                readUri( sb );
                return new Token( sb.toString() );
            }
            if( c == '_' )
            {
                if( next() != ':' )
                    throw error( "bad blank node" );
                sb.append( "_:" );
                while( isNameChar( peek() ) )
                    sb.append( (char)next() );
                if( sb.length() == 2 )
                    throw error( "empty blank node label" );
                return new Token( sb.toString() );
            }
            if( c == '"' )
                return readLiteral( sb );
            throw error( "unexpected character '" + (char)c + "'" );
        }

        /** Reads the rest of a "<...>" term, the '<' already consumed. */
        private void readUri( StringBuilder sb ) throws IOException
        {
            sb.append( '<' );
            int c;
            while( (c = next()) != '>' )
            {
                if( c == -1 || Character.isWhitespace( c ) )
                    throw error( "unterminated URI" );
                sb.append( (char)c );
            }
            sb.append( '>' );
        }

        private StringLiteral readLiteral( StringBuilder sb ) throws IOException
        {
            int c;
            while( (c = next()) != '"' )
            {
                if( c == -1 || c == '\n' )
                    throw error( "unterminated literal" );
                if( c == '\\' )
                    readEscape( sb );
                else
                    sb.append( (char)c );
            }

            String suffix = null;
            c = peek();
            if( c == '@' )
            {
                StringBuilder lang = new StringBuilder();
                lang.append( (char)next() );
                while( isNameChar( peek() ) )
                    lang.append( (char)next() );
                if( lang.length() == 1 )
                    throw error( "empty language tag" );
                suffix = lang.toString();
            }
            else if( c == '^' )
            {
                next();
                if( next() != '^' || next() != '<' )
                    throw error( "bad datatype" );
                StringBuilder type = new StringBuilder( "^^" );
                readUri( type );
                suffix = type.toString();
            }
            return new StringLiteral( sb.toString(), suffix );
        }

        /** Appends the char(s) of the escape whose '\' was just read. */
        private void readEscape( StringBuilder sb ) throws IOException
        {
            int c = next();
            switch( c )
            {
                case 't': sb.append( '\t' ); break;
                case 'b': sb.append( '\b' ); break;
                case 'n': sb.append( '\n' ); break;
                case 'r': sb.append( '\r' ); break;
                case 'f': sb.append( '\f' ); break;
                case '"': sb.append( '"' ); break;
                case '\'': sb.append( '\'' ); break;
                case '\\': sb.append( '\\' ); break;
                case 'u': sb.append( (char)readHex( 4 ) ); break;
                case 'U':
                    int cp = readHex( 8 );
                    if( !Character.isValidCodePoint( cp ) )
                        throw error( "bad code point in \\U escape" );
                    sb.append( Character.toChars( cp ) );
                    break;
                default:
                    throw error( "bad escape" );
            }
        }

        private int readHex( int digits ) throws IOException
        {
            int value = 0;
            for( int i = 0; i < digits; i++ )
            {
                int d = Character.digit( next(), 16 );
                if( d < 0 )
                    throw error( "bad hex digit in escape" );
                value = (value << 4) | d;
            }
            return value;
        }

        private static boolean isNameChar( int c )
        {
            return c >= 0 && (Character.isLetterOrDigit( c ) || c == '_' || c == '-');
        }

        /** Skips spaces, tabs and carriage returns, not line ends. */
        private void skipSpaces() throws IOException
        {
            int c;
            while( (c = peek()) == ' ' || c == '\t' || c == '\r' )
                next();
        }

        /** Skips up to the next line end, leaving it unread. */
        private void skipLine() throws IOException
        {
            int c;
            while( (c = peek()) != '\n' && c != -1 )
                next();
        }

        private int peek() throws IOException
        {
            if( ahead == -2 )
                ahead = in.read();
            return ahead;
        }

        private int next() throws IOException
        {
            int c = peek();
            ahead = -2;
            if( c == '\n' )
                line++;
            return c;
        }

        private IOException error( String msg )
        {
            return new IOException( "Line " + stmtLine + ": " + msg );
        }
    }
}
