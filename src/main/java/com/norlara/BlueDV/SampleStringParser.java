/*
 * Splits a string piece by piece: each parse call returns the text before a delimiter and keeps
 * the rest for the next call. APRSDataParse chains these calls over one APRS line, joins the
 * pieces with newlines, splits them again, and drops the second to fifth pieces. The parser keeps
 * its remaining text in a char array that each call replaces.
 */
package com.norlara.BlueDV;

import android.util.Log;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SampleStringParser {

    char[] charAry;

    /**
     * Copies the characters so later parse calls only change this parser's own array.
     */
    public SampleStringParser (String target){
        charAry = new char[target.length()];
        char[] tmpChar = target.toCharArray();
        int len =tmpChar.length;
        for(int i=0; i<len; i++){
            charAry[i] = tmpChar[i];
        }
    }

    /**
     * Returns the text before the first match, or null with no change when the delimiter is
     * absent. For example, "AB>CD" with ">" returns "AB" and keeps "CD".
     */
    public String parse (String delim){
        String retVal = new String(charAry);
        int foundIndex = retVal.indexOf(delim);
        if (foundIndex == -1) return null;
        retVal = retVal.substring(0, foundIndex);
        // Skips only one character at the match position, so with a multi-character delimiter the
        // rest of it stays at the front of the remaining text.
        char[] newTarget = new char [charAry.length - foundIndex];
        for (int i = foundIndex + 1, j = 0; i < charAry.length; i++, j++){
            newTarget[j] = charAry[i];
        }
        charAry = newTarget;
        return retVal;
    }

    public static String[] APRSDataParse (String aprsData){
        SampleStringParser parser;
        String tmp;
        String[] tokens;
        String[] tokens2;

        parser = new SampleStringParser(aprsData);
        tmp = parser.parse(">");tmp += "\n";
        tmp += parser.parse(",");tmp += "\n";
        tmp += parser.parse(",");tmp += "\n";
        tmp += parser.parse(",");tmp += "\n";
        tmp += parser.parse("@");tmp += "\n";
        tmp += parser.parse("");tmp += "\n";
        tmp += parser.parse("/");tmp += "\n";
        tmp += parser.parse("");tmp += "\n";
        tmp += parser.parse("/");tmp += "\n";
        tmp += parser.parse("");tmp += "\n";
        tmp += parser.parse("");tmp += "\n";
        tmp += parser.parse("");tmp += "\n";
        tmp += parser.parse("");tmp += "\n";
        tmp += parser.parse("");tmp += "\n";
        tmp += parser.parse("");tmp += "\n";
        tmp += parser.parse("");

        System.out.println("");

        //Create a tokenizer, delimited by newline
        StringTokenizer st = new StringTokenizer( tmp, "\n", false );
        // StringTokenizer skips empty tokens, so empty pieces do not take a slot. A null piece
        // from parse appears here as the text "null".
        tokens = new String[st.countTokens()];

        int tmpindex = 0;
        while ( st.hasMoreTokens() ) {
            tokens[tmpindex] = st.nextToken();
            System.out.println(tokens[tmpindex]);
            Log.i("aprsparse", tokens[tmpindex]);
            tmpindex++;
        }

        // Needs at least 5 tokens, or the array size is negative and construction throws.
        tokens2 = new String[tokens.length-4];

        System.out.println("");
        tmpindex=0;
        tokens2[tmpindex]=tokens[tmpindex];
        System.out.println(tokens2[tmpindex]);
        Log.i("aprsparse", tokens2[tmpindex]);
        tmpindex++;
        // Token 0 is kept above. Tokens 1..4 are skipped, and everything from token 5 onward
        // follows in order.
        for (int x=5; x<tokens.length; x++){
            tokens2[tmpindex]=tokens[x];
            System.out.println(tokens2[tmpindex]);
            tmpindex++;
        }
        // Copies through a list and back into a String array of the same contents and order.
        ArrayList list = new ArrayList();
        for (int x = 0; x<tokens2.length; x++){
            list.add(tokens2[x]);
        }
        String[] result = new String[0];
        result =(String[]) list.toArray(result);

        Log.i("aprsparse", "");

        return result;
    }
}
