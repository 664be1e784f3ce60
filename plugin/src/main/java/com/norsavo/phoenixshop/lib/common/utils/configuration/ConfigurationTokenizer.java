/*
 * Splits a string by a separator, removing each token from the front of str, so a tokenizer is
 * single-pass and stateful. Plain tokens end at the next separator. Object tokens sit in braces
 * with nesting counted. Array tokens sit in brackets and end at the first "]" followed by the
 * separator. tokenObject and tokenArray return a new tokenizer over the inner text with the same
 * separator, which lets nested structures be read level by level.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration;

import lombok.Getter;

import org.apache.commons.lang.Validate;

@Getter
public class ConfigurationTokenizer {
    private String str;
    private String separator;

    public ConfigurationTokenizer(String str, String separator) {
        this.str = str;
        this.separator = separator;
    }

    /**
     * With ";", "a;b" yields "a" and leaves "b", then yields "b" and leaves "". A trailing
     * separator produces no empty token, but a leading one yields "".
     */
    public String nextToken() {
        synchronized(this.str) {
            if (!this.hasToken()) {
                try {
                    throw new Exception("No more tokens");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // When nothing is left, this fails with an IllegalArgumentException.
            Validate.isTrue(this.hasToken(), "No more tokens");
            int index = this.str.indexOf(this.separator);
            if (index == -1) {
                String token = this.str;
                this.str = "";
                return token;
            }
            String token = this.str.substring(0, index);
            this.str = this.str.substring(index + this.separator.length(), this.str.length());
            return token;
        }
    }

    public ConfigurationTokenizer tokenObject() {
        return new ConfigurationTokenizer(this.nextTokenAsObject(), this.separator);
    }

    public ConfigurationTokenizer tokenArray() {
        return new ConfigurationTokenizer(this.nextTokenAsArray(), this.separator);
    }

    public String nextTokenAsObject() {
        synchronized(this.str) {
            if (!this.hasToken()) {
                try {
                    throw new Exception();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Validate.isTrue(this.hasToken(), "No more tokens");
            Validate.isTrue(this.str.startsWith("{"), "No object token found");
            // complex counts the inner opening braces not yet closed, and only a "}" at depth zero
            // ends the object. In "{Hello;World};{Good}", the brace at index 12 closes with a
            // separator after it. The token is "Hello;World" and str resumes at "{Good}".
            int complex = 0;
            int index = -1;
            boolean endWithSemicolon = false;
            for(int i = 1; i < this.str.length(); i++) {
                if (this.str.charAt(i) == '{') {
                    complex++;
                } else if (this.str.charAt(i) == '}') {
                    if (complex == 0) {
                        index = i;
                        if (this.str.startsWith(this.separator, i+1)) {
                            endWithSemicolon = true;
                        }
                        break;
                    }

                    complex--;
                }
            }
            Validate.isTrue(index != -1, "No end of object found");
            String token = this.str.substring(1, index);
            if (endWithSemicolon) {
                // Consumes the separator after the closing brace.
                this.str = this.str.substring(index + 1 + this.separator.length());
            } else {
                // Without a following separator, any text after the brace stays at the front of
                // str.
                this.str = this.str.substring(index + 1);
            }

            return token;
        }
    }

    public String nextTokenAsArray() {
        synchronized(this.str) {
            if (!this.hasToken()) {
                try {
                    throw new Exception();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Validate.isTrue(this.hasToken(), "No more tokens");
            Validate.isTrue(this.str.startsWith("["), "No array token founded");
            // temp drops the "[", so its indexes sit one below those in str, hence substring(1,
            // index + 1). For "[a;b];c", "];" is at 3 in temp. The token is "a;b", and str resumes
            // at 3+1+2 = 6, which is "c".
            String temp = this.str.substring(1, this.str.length());
            // Ends the array at the first "]" followed by the separator, so nested arrays are not supported.
            int index = temp.indexOf("]" + this.separator);
            if (index == -1) {
                // This is the last array in the string, and anything after its "]" is discarded
                // when str is cleared.
                index = temp.indexOf("]");
                Validate.isTrue(index != -1, "No end of array founded");
                String token = this.str.substring(1, index + 1);
                this.str = "";
                return token;
            }
            String token = this.str.substring(1, index + 1);
            this.str = this.str.substring(index + this.separator.length() + 2, this.str.length());
            return token;
        }
    }

    public boolean hasToken() {
        // Only an empty string ends the input, so whitespace still counts as a token.
        return !this.str.isEmpty();
    }

    /**
     * Prints "Hello;World" and then "Good;[Array Start;Example;Array End];Bye". The second
     * object's inner array is left unparsed.
     */
    public static void main(String[] args) {
        String str = "{Hello;World};{Good;[Array Start;Example;Array End];Bye}";
        ConfigurationTokenizer tokenizer = new ConfigurationTokenizer(str, ";");
        System.out.println("" + tokenizer.nextTokenAsObject());
        System.out.println("" + tokenizer.nextTokenAsObject());
    }

}
