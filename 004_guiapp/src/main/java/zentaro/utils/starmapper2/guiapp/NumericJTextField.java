/*
 * Text field whose document refuses any insert or removal that would leave anything other than an
 * integer, a lone minus sign, or (after a removal only) empty text. By default, values of zero or
 * below are refused as well; allowAll lifts that limit. The flag reaches NumericDocument through
 * the constructor, and createDefaultModel builds one with the same flag.
 */
package zentaro.utils.starmapper2.guiapp;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * JTextField that accepts only integers
 */
public class NumericJTextField extends JTextField {
    
    /**
     * Kept so createDefaultModel can build a document with the same rule.
     */
    private final boolean allowAll;

    /**
     * creates a NumericJTextField that accepts only positive numbers
     */
    public NumericJTextField() {
        this( false );
    }

    /**
     * @param allowAll if true, accept zero and negative numbers
     */
    public NumericJTextField( boolean allowAll ) {
        this( 0, allowAll );
    }

    /**
     * creates a NumericJTextField that accepts only positive numbers
     */
    public NumericJTextField( int columns ) {
        this( columns, false );
    }

    /**
     * @param allowAll if true, accept zero and negative numbers
     */
    public NumericJTextField( int columns, boolean allowAll ) {
        // The document is built from the parameter here because the allowAll field is assigned
        // only after super returns.
        super( new NumericDocument( allowAll ), "", columns );
        this.allowAll = allowAll;
    }
    
    /**
     * overridden to return specialized NumericDocument
     */
    protected Document createDefaultModel() {
        return new NumericDocument( allowAll );
    }
    
    static class NumericDocument extends PlainDocument {
        private final boolean allowAll;
        
        NumericDocument() {
            this( false );
        }
        
        NumericDocument( boolean allowAll ) {
            super();
            this.allowAll = allowAll;
        }
        
        public void insertString( int offset, String str, AttributeSet a ) throws BadLocationException {
            if( str == null ) {
                return;
            }
            // Builds the text the insert would produce and checks it before accepting. Typing "a"
            // into "12" gives "12a", which fails parseInt, so nothing is inserted.
            String oldString = getText( 0, getLength() );
            String newString =
                    oldString.substring( 0, offset ) +
                    str +
                    oldString.substring( offset );
            
            // A lone "-" is let through so a negative number can be typed sign first. With
            // allowAll false, typing "5" next gives -5, which is refused.
            if( !newString.equals( "-" ) ) {
                try {
                    // Values beyond int range fail parseInt and are refused. Typing "0" into an
                    // empty field gives 0, refused when allowAll is false.
                    int i = Integer.parseInt( newString );
                    if( !allowAll && i <= 0 ) {
                        return;
                    }
                } catch( NumberFormatException e ) {
                    return;
                }
            }
            
            super.insertString( offset, str, a );
        }
        
        public void remove( int offs, int len ) throws BadLocationException {
            String oldString = getText( 0, getLength() );
            String newString =
                    oldString.substring( 0, offs ) +
                    oldString.substring( offs + len );
            
            // Empty text is always allowed so the field can be cleared. Deleting "1" from "10"
            // leaves "0", refused when allowAll is false, while deleting "0" leaves "1".
            if( !newString.equals( "" ) && !newString.equals( "-" ) ) {
                try {
                    int i = Integer.parseInt( newString );
                    if( !allowAll && i <= 0 ) {
                        return;
                    }
                } catch( NumberFormatException e ) {
                    return;
                }
            }
            
            super.remove( offs, len );
        }
    }
    
}
