package kd.bos.formula.platform.engine;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;

/**
 * Stand-in host: the formula engine. A formula is a JEXL 3 expression over the given variables;
 * the public methods of the object last given to registerFunctions are called by bare name.
 */
public class FormulaEngine {
    private static final JexlEngine JEXL = new JexlBuilder().strict(true).silent(false).debug(false).create();
    private static volatile Object functions;

    public static void registerFunctions(Object functionObject) {
        functions = functionObject;
    }

    /** The formula's value; a syntax or evaluation error is thrown. */
    public static Object execute(String formula, Map<String, Object> variables) {
        return JEXL.createExpression(formula).evaluate(new NamespaceContext(variables, functions));
    }

    private static final class NamespaceContext extends MapContext implements JexlContext.NamespaceResolver {
        private final Object fns;

        NamespaceContext(Map<String, Object> variables, Object fns) {
            super(variables);
            this.fns = fns;
        }

        @Override
        public Object resolveNamespace(String name) {
            return name == null ? fns : null;
        }
    }
}
