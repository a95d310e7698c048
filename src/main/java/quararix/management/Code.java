/*
 * Describes one enhancement of a named method or constructor: source snippets that replace its
 * body, run before it, run after it or run on exceptions, plus an optional invocation counter.
 * apply finds the matching behavior in a Javassist CtClass and rewrites it. When counting is on,
 * it also inserts calls to CodeEnhancer.triggerInvoke around the behavior. bytes and invokeCount
 * only hold values for callers.
 */
package quararix.management;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.util.StringUtil;

import smartbilibs.javassist.CannotCompileException;
import smartbilibs.javassist.ClassPool;
import smartbilibs.javassist.CtBehavior;
import smartbilibs.javassist.CtClass;
import smartbilibs.javassist.CtConstructor;
import smartbilibs.javassist.CtMethod;
import smartbilibs.javassist.NotFoundException;

public class Code {
    /**
     * Arguments are the counter index, a phase of 0 before, 1 after or -1 on exception, and code
     * appended after the call; the exception form rethrows through Javassist's $e.
     */
    private final static String INSERT_CODE = "{quararix.management.CodeEnhancer.getInstance().triggerInvoke(%d,%d);%s}";
    private String className;
    private String method;
    private String before;
    private String after;
    private String throwsCode;
    private String replace;

    private byte[] bytes;
    private InvokeCount invokeCount;

    public Code() {
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getBefore() {
        return before;
    }

    public void setBefore(String beforeCode) {
        this.before = beforeCode;
    }

    public String getAfter() {
        return after;
    }

    public void setAfter(String afterCode) {
        this.after = afterCode;
    }

    public String getThrows() {
        return throwsCode;
    }

    public void setThrows(String throwsCode) {
        this.throwsCode = throwsCode;
    }

    public String getReplace() {
        return replace;
    }

    public void setReplace(String replace) {
        this.replace = replace;
    }

    // bit 1: code is modified, bit 4: invocations are counted
    public int status() {
        // Example: before code plus a counter gives 1 | 4 = 5; the result is 0 exactly when empty
        // returns true.
        int status = 0;
        if (!StringUtil.isNullOrEmpty(before) || !StringUtil.isNullOrEmpty(after) || !StringUtil.isNullOrEmpty(throwsCode) || !StringUtil.isNullOrEmpty(replace)) {
            status |= 1;
        }
        if (invokeCount != null) {
            status |= 4;
        }
        return status;
    }

    public byte[] bytes() {
        return bytes;
    }

    public void bytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public InvokeCount invokeCount() {
        return invokeCount;
    }

    public void invokeCount(InvokeCount invokeCount) {
        this.invokeCount = invokeCount;
    }

    public void apply(CtClass ctClass) {
        try {
            // 0x0040 is the JVM access flag for bridge methods, which are skipped so that a
            // compiler-generated forwarder is not rewritten instead of the real method.
            final int BRIDGE = 0x0040;
            // The method string must contain parentheses: load(java.lang.String,int) gives name
            // load and params [java.lang.String, int], and run() gives an empty array. Types must
            // match CtClass names exactly, with no spaces after commas.
            int index = method.indexOf('(');
            int endIndex = method.indexOf(')', index);
            String name = method.substring(0, index);
            String[] params = index + 1 == endIndex ? new String[0] : method.substring(index + 1, endIndex).split(",");
            // A name equal to the simple class name selects constructors; for class a.b.Foo,
            // Foo(int) targets the Foo(int) constructor.
            if (name.equals(className.substring(className.lastIndexOf('.') + 1))) {
                for (CtConstructor c : ctClass.getDeclaredConstructors()) {
                    // Only the first matching behavior is rewritten; if none matches, apply
                    // returns without any change.
                    if (apply(ctClass, params, c)) {
                        return;
                    }
                }
            } else {
                for (CtMethod m : ctClass.getDeclaredMethods()) {
                    if (m.getName().equals(name) && (m.getModifiers() & BRIDGE) == 0 && apply(ctClass, params, m)) {
                        return;
                    }
                }
            }
        } catch (NotFoundException | CannotCompileException e) {
            // Javassist errors are wrapped, with the target class and method in the detail.
            throw new QuararixException(FreeQueryErrorCode.CODE_ENHANCER_ERROR, e).setDetail(className + "." + method + "\n" + e.getMessage());
        }
    }

    private boolean apply(CtClass ctClass, String[] params, CtBehavior m) throws NotFoundException, CannotCompileException {
        CtClass[] ctParams = m.getParameterTypes();
        // The parameter count and every type name must match, in order.
        if (params.length == ctParams.length) {
            boolean match = true;
            for (int i = 0; i < params.length; i++) {
                if (!ctParams[i].getName().equals(params[i])) {
                    match = false;
                }
            }
            if (match) {
                ClassPool classPool = ctClass.getClassPool();
                // The body is replaced first, because setBody would discard any code inserted
                // before it.
                if (!StringUtil.isNullOrEmpty(replace)) {
                    m.setBody("{" + replace + "}");
                }
                if (!StringUtil.isNullOrEmpty(before)) {
                    m.insertBefore("{" + before + "}");
                }
                if (!StringUtil.isNullOrEmpty(after)) {
                    m.insertAfter("{" + after + "}");
                }
                if (!StringUtil.isNullOrEmpty(throwsCode)) {
                    CtClass[] exceptionTypes = m.getExceptionTypes();
                    for (CtClass exceptionType : exceptionTypes) {
                        // A handler is added for each declared exception type and for
                        // RuntimeException, so checked and unchecked exceptions are covered but
                        // Errors are not.
                        m.addCatch("{" + throwsCode + "}", exceptionType);
                    }
                    m.addCatch("{" + throwsCode + "}", classPool.get("java.lang.RuntimeException"));
                }
                // Counting code is added last; because insertBefore prepends, the phase-0 call
                // runs ahead of any user before code.
                if (invokeCount != null) {
                    m.insertBefore(String.format(INSERT_CODE, invokeCount.getIndex(), 0, ""));
                    m.insertAfter(String.format(INSERT_CODE, invokeCount.getIndex(), 1, ""));
                    String catchCode = String.format(INSERT_CODE, invokeCount.getIndex(), -1, "throw $e;");
                    CtClass[] exceptionTypes = m.getExceptionTypes();
                    for (CtClass exceptionType : exceptionTypes) {
                        m.addCatch(catchCode, exceptionType);
                    }
                    m.addCatch(catchCode, classPool.get("java.lang.RuntimeException"));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * True when apply would change nothing.
     */
    public boolean empty() {
        return StringUtil.isNullOrEmpty(before) && StringUtil.isNullOrEmpty(after) && StringUtil.isNullOrEmpty(throwsCode) && StringUtil.isNullOrEmpty(replace) && invokeCount == null;
    }
}
