/*
 * Splits an expression string into tokens with a regex and feeds them through the parent's begin,
 * token, finish and calc sequence, returning the result as a Double.
 */
package quararix.freequery.arithmetic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseArithmetic extends AbstractArithmetic
{
    public Double calcExpr(String expr)
    {
        // A sign joins a number only after the start, an operator or "(": "5-3" gives 5, "-", 3,
        // but "5--3" gives 5, "-", -3. find skips characters that match neither alternative.
        String regex = "((?<=(^|[+\\-*/(])\\s*?)[-+]?)\\d+(\\.\\d+)?|[+\\-*/()]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(expr);
        begin();
        while (m.find())
        {
            String g = m.group();
            if (g.matches("[-+]?\\d+(\\.\\d+)?"))
            {
                token(Double.parseDouble(g));
            }
            else
            {
                token(g);
            }
        }
        finish();
        return calc();
    }

    @Override
    public Double calc()
    {
        return (double) super.calc();
    }
}
