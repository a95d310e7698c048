/*
 * Evaluates infix arithmetic by turning a token stream into postfix order with two deques, then
 * evaluating that postfix form recursively from its tail. Calls must run begin, then token for
 * each number or operator symbol, then finish, then calc. begin seeds both deques with the "#"
 * sentinel, token and finish move operators from optStack into calcStack, and calc consumes
 * calcStack.
 */
package quararix.freequery.arithmetic;

import java.util.ArrayDeque;
import java.util.Deque;

public abstract class AbstractArithmetic
{
    /**
     * Numbers as Double and operators in postfix order, above the "#" sentinel.
     */
    private Deque<Object>   calcStack = new ArrayDeque<>();
    private Deque<Operator> optStack  = new ArrayDeque<>();

    public AbstractArithmetic begin()
    {
        calcStack.clear();
        optStack.clear();

        calcStack.addLast(Operator.op("#"));
        optStack.addLast(Operator.op("#"));
        return this;
    }

    public AbstractArithmetic token(Object token)
    {
        if (token instanceof Number)
        {
            Number n = (Number) token;
            calcStack.addLast(n.doubleValue());
        }
        else if (token instanceof String)
        {
            String s = (String) token;
            pushOp(Operator.op(s));
        }
        return this;
    }

    private void pushOp(Operator opt)
    {
        if (opt == Operator.op("("))
        {
            optStack.addLast(opt);
        }
        else if (opt == Operator.op(")"))
        {
            // An unmatched ")" pops through the sentinel until getLast throws
            // NoSuchElementException on the empty deque.
            while (optStack.getLast() != Operator.op("("))
            {
                calcStack.addLast(optStack.removeLast());
            }
            optStack.removeLast();
        }
        else
        {
            Operator last = optStack.getLast();
            if (last == Operator.op("#") || last == Operator.op("("))
            {
                optStack.addLast(opt);
            }
            else
            {
                // Equal priority also pops, so operators of one level apply left to right: in
                // "8-3-2" the first "-" is output before the second is pushed, giving 3 rather
                // than 7.
                if (opt.compareTo(last) <= 0)
                {
                    do
                    {
                        calcStack.addLast(optStack.removeLast());
                        last = optStack.getLast();
                    }
                    while (opt.compareTo(last) <= 0 && last != Operator.op("(") && last != Operator.op("#"));
                    optStack.addLast(opt);
                }
                else
                {
                    optStack.addLast(opt);
                }
            }
        }
    }

    public AbstractArithmetic finish()
    {
        while (optStack.getLast() != Operator.op("#"))
        {
            calcStack.addLast(optStack.removeLast());
        }
        return this;
    }

    public Object calc()
    {
        double result = 0;
        // Anything above the sentinel means operators are still pending, as when finish was
        // skipped.
        if (optStack.getLast() != Operator.op("#"))
        {
            throw new ArithmeticException();
        }

        try
        {
            // For "2*(3+4)" calcStack is #,2,3,4,+,*; next pops "*", evaluates "+" to 7 as the
            // right operand, takes 2 as the left and returns 14.
            result = (double) next();
        }
        catch (Exception e)
        {
            ArithmeticException ae = new ArithmeticException();
            ae.initCause(e);
            throw ae;
        }

        // Leftover values are rejected: "2 3" evaluates to 3 and leaves 2 on top.
        if (calcStack.getLast() != Operator.op("#"))
        {
            throw new ArithmeticException();
        }

        return result;
    }

    protected Object next()
    {
        Object obj = calcStack.removeLast();
        if (obj instanceof Operator)
        {
            Operator opt = (Operator) obj;
            int optNum = opt.getOperandNum();
            Object[] operand = new Object[optNum];

            // Filled from the right because the top of calcStack holds the last operand.
            for (int i = optNum - 1; i >= 0; i--)
            {
                if (calcStack.getLast() instanceof Operator)
                {
                    operand[i] = (Double) next();
                }
                else
                {
                    operand[i] = (Double) calcStack.removeLast();
                }
            }

            return opt.operate(operand);
        }
        return (double) obj;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CALCULATION_STACK: ");
        sb.append(calcStack);
        sb.append("\n");
        sb.append("OPERATION_STACK: ");
        sb.append(optStack);
        return sb.toString();
    }
}
