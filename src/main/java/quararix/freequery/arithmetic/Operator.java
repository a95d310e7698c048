/*
 * Keeps one shared instance per symbol in a static map, so callers get operators from op and
 * compare them by identity. Each operator carries a priority used for ordering, and the four
 * arithmetic symbols apply to two double operands.
 */
package quararix.freequery.arithmetic;

import java.util.HashMap;
import java.util.Map;

public class Operator implements Comparable<Operator>
{
    private static Map<String, Operator> map = new HashMap<>();

    /**
     * Runs after map is set because static initializers run in textual order; each constructor
     * registers itself.
     */
    static
    {
        new Operator("+", 5);
        new Operator("-", 5);
        new Operator("*", 10);
        new Operator("/", 10);
        new Operator("(", 100);
        new Operator(")", 100);
        new Operator("#", 500);
    }

    private String flag;
    private int    priority;

    private Operator(String flag, int priority)
    {
        this.priority = priority;
        this.flag = flag;
        map.put(flag, this);
    }

    public static Operator op(String flag)
    {
        // Gives null for any unregistered symbol.
        return map.get(flag);
    }

    public Object operate(Object[] operand)
    {
        double o1 = (double) operand[0];
        double o2 = (double) operand[1];
        Double result = (double) 0;
        if (this == op("+"))
        {
            result = o1 + o2;
        }
        else if (this == op("-"))
        {
            result = o1 - o2;
        }
        else if (this == op("*"))
        {
            result = o1 * o2;
        }
        else if (this == op("/"))
        {
            // 5/0 gives +Infinity, -5/0 gives -Infinity and 0/0 gives NaN; a -0.0 divisor also
            // lands here, so 1/-0.0 gives +Infinity.
            if (o2 == 0d)
            {
                if (o1 > 0)
                {
                    result = Double.POSITIVE_INFINITY;
                }
                else if (o1 < 0)
                {
                    result = Double.NEGATIVE_INFINITY;
                }
                else
                {
                    result = Double.NaN;
                }
            }
            else
                result = o1 / o2;
        }
        else
        {
            // "(", ")" and "#" are registered but end here if evaluated.
            throw new UnsupportedOperationException("Undefined Operator: " + this);
        }

        return result;
    }

    public int getOperandNum()
    {
        return 2;
    }

    @Override
    public String toString()
    {
        return flag;
    }

    @Override
    public int compareTo(Operator o)
    {
        // For "*" against "+" this gives 5; operators of the same level give 0.
        return this.priority - o.priority;
    }
}
