/*
 * Translates a parsed query filter tree into the text of an OQL-style query, made of a from-suffix
 * followed by a WHERE clause. Each visit method renders its node by first visiting its children.
 * It returns a string fragment, or a raw Java value when the parent must navigate through it or
 * iterate it: parameter values, bound variables, persistent field values and Class objects. The
 * field from collects alias clauses added by contains() calls, and constVars marks the variables
 * currently bound to a concrete value. setVariable and setParameter must be called before a
 * FilterTree is visited, because the visit methods read vars and params without null checks.
 */
package com.midaza.rt.jdoql.evaluator.cross;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.adapter.poet.POETQuery;
import com.midaza.rt.jdoql.evaluator.QueryEvalutionException;
import com.midaza.rt.jdoql.evaluator.memory.FieldAccess;
import com.midaza.rt.jdoql.filter.AndExpression;
import com.midaza.rt.jdoql.filter.BinaryExpression;
import com.midaza.rt.jdoql.filter.BitwiseNotExpression;
import com.midaza.rt.jdoql.filter.BooleanLiteralExpression;
import com.midaza.rt.jdoql.filter.CastExpression;
import com.midaza.rt.jdoql.filter.CharacterLiteralExpression;
import com.midaza.rt.jdoql.filter.ClassAccessExpression;
import com.midaza.rt.jdoql.filter.ClassFieldAccessExpression;
import com.midaza.rt.jdoql.filter.ConditionalAndExpression;
import com.midaza.rt.jdoql.filter.ConditionalOrExpression;
import com.midaza.rt.jdoql.filter.ContainsMethodCallExpression;
import com.midaza.rt.jdoql.filter.DefaultFilterVisitor;
import com.midaza.rt.jdoql.filter.DivExpression;
import com.midaza.rt.jdoql.filter.DoubleLiteralExpression;
import com.midaza.rt.jdoql.filter.EndsWithMethodCallExpression;
import com.midaza.rt.jdoql.filter.EqualsExpression;
import com.midaza.rt.jdoql.filter.Expression;
import com.midaza.rt.jdoql.filter.FieldAccessExpression;
import com.midaza.rt.jdoql.filter.FilterTree;
import com.midaza.rt.jdoql.filter.FilterTreeNode;
import com.midaza.rt.jdoql.filter.FloatLiteralExpression;
import com.midaza.rt.jdoql.filter.GreaterThanEqualExpression;
import com.midaza.rt.jdoql.filter.GreaterThanExpression;
import com.midaza.rt.jdoql.filter.IdentifierExpression;
import com.midaza.rt.jdoql.filter.IntegerLiteralExpression;
import com.midaza.rt.jdoql.filter.IsEmptyMethodCallExpression;
import com.midaza.rt.jdoql.filter.LessThanEqualExpression;
import com.midaza.rt.jdoql.filter.LessThanExpression;
import com.midaza.rt.jdoql.filter.LongLiteralExpression;
import com.midaza.rt.jdoql.filter.MethodCallExpression;
import com.midaza.rt.jdoql.filter.MinusExpression;
import com.midaza.rt.jdoql.filter.ModExpression;
import com.midaza.rt.jdoql.filter.NotEqualsExpression;
import com.midaza.rt.jdoql.filter.NotExpression;
import com.midaza.rt.jdoql.filter.NullLiteralExpression;
import com.midaza.rt.jdoql.filter.OrExpression;
import com.midaza.rt.jdoql.filter.ParameterAccessExpression;
import com.midaza.rt.jdoql.filter.PlusExpression;
import com.midaza.rt.jdoql.filter.StartsWithMethodCallExpression;
import com.midaza.rt.jdoql.filter.StringLiteralExpression;
import com.midaza.rt.jdoql.filter.SuperExpression;
import com.midaza.rt.jdoql.filter.ThisExpression;
import com.midaza.rt.jdoql.filter.TimesExpression;
import com.midaza.rt.jdoql.filter.UnaryMinusExpression;
import com.midaza.rt.jdoql.filter.UnaryPlusExpression;
import com.midaza.rt.jdoql.filter.VariableAccessExpression;
import com.midaza.rt.jdoql.filter.XorExpression;
import com.midaza.rt.jdoql.imports.ImportResolver;
import com.midaza.rt.jdoql.parameters.ParameterCollection;
import com.midaza.rt.jdoql.types.Type;
import com.midaza.rt.jdoql.variables.Variable;
import com.midaza.rt.jdoql.variables.VariableCollection;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import javax.jdo.spi.PersistenceCapable;

/**
 * <code>CrossEvaluatorVisitor</code>
 *
 * This Class converts the Filter expression to a POETQL expression.
 *
 */
public class CrossEvaluatorVisitor extends DefaultFilterVisitor {

    /**
     * Query variables, looked up by name in the contains() and variable-access visits; setVariable
     * must fill it first.
     */
    private VariableCollection vars;
    /**
     * Parameter values, read by name in visit(ParameterAccessExpression).
     */
    private ParameterCollection params;
    private ImportResolver impRes;

    /**
     * Grows by ", <target> AS <var>" for each contains() over a non-collection target;
     * visit(FilterTree) puts it in front of " WHERE ". With no such contains() the result starts
     * with " WHERE ".
     */
    private String from = "";

    /**
     * Name written into POETQL for both this and super.
     */
    public static String SELF = "super";

    /**
     * OQLVariables are refered as a dotted expression, this we save here.
     */
    private Map oqlVariableNameMapper = new HashMap();

    /**
     * If the filter uses the contains method, the method makes a result
     * constant.
     */
    private Map constVars = new HashMap();


    /**
     * Passed to FieldAccess to read field values of persistence-capable objects met while
     * navigating parameters or bound variables.
     */
    private LocalPersistenceManager pm;

    /**
     * The persistence manager is kept for field reads during navigation; the collections and
     * resolver are set later through the setters.
     */
    public CrossEvaluatorVisitor(LocalPersistenceManager pm) {
        this.pm = pm;
    }

    /**
     * Renders a Java value as a query constant. When expr is an operand of a binary expression and
     * the value is a Character or Number, it is first converted to the type of the other operand
     * so that both sides match. The targets are tried in the order char, byte, short, int, long,
     * float, double, BigDecimal, BigInteger, and the first assignable one wins. For example,
     * Integer 65 compared with a char field becomes the Character 'A'.
     */
    private String makeOQLConstant(Object obj, Expression expr) {
        String poql_obj = null;
        // if the expr is a child of a binaryexpression
        if (expr.getParent() instanceof BinaryExpression) {
            Object bexpr = null;
            // if the matching expression for datatype check is left
            if (((BinaryExpression) expr.getParent()).getRightExpression() == expr) {
                bexpr = ((BinaryExpression) expr.getParent()).getLeftExpression();
            } else {
                bexpr = ((BinaryExpression) expr.getParent()).getRightExpression();
            }
            // change parameter to an datatype supported from the db
            if (obj instanceof Character) {
                if (((FilterTreeNode) bexpr).getType().isAssignable(Type.CHAR)) {
                    poql_obj = POETQuery.makeOQLConstant(obj);
                } else if (((FilterTreeNode) bexpr).getType().isAssignable(Type.BYTE)) {
                    // Narrowing keeps only the low bits, so the char with code 300 becomes byte
                    // 44.
                    poql_obj = POETQuery.makeOQLConstant(new Byte((byte) ((Character) obj).charValue()));
                } else if (((FilterTreeNode) bexpr).getType().isAssignable(Type.SHORT)) {
                    poql_obj = POETQuery.makeOQLConstant(new Short((short) ((Character) obj).charValue()));
                } else if (((FilterTreeNode) bexpr).getType().isAssignable(Type.INT)) {
                    poql_obj = POETQuery.makeOQLConstant(new Integer(((Character) obj).charValue()));
                } else if (((FilterTreeNode) bexpr).getType().isAssignable(Type.LONG)) {
                    poql_obj = POETQuery.makeOQLConstant(new Long(((Character) obj).charValue()));
                } else if (((FilterTreeNode) bexpr).getType().isAssignable(Type.FLOAT)) {
                    poql_obj = POETQuery.makeOQLConstant(new Float(((Character) obj).charValue()));
                } else if (((FilterTreeNode) bexpr).getType().isAssignable(Type.DOUBLE)) {
                    poql_obj = POETQuery.makeOQLConstant(new Double(((Character) obj).charValue()));
                } else if (((FilterTreeNode) bexpr).getType().isAssignable(Type.BIG_DECIMAL)) {
                    poql_obj = POETQuery.makeOQLConstant(new BigDecimal((double) ((Character) obj).charValue()));
                } else if (((FilterTreeNode) bexpr).getType().isAssignable(Type.BIG_INTEGER)) {
                    poql_obj = POETQuery.makeOQLConstant(new BigInteger(String.valueOf((long) ((Character) obj).charValue())));
                }

            } else if (obj instanceof Number) {
                if (((FilterTreeNode) bexpr).getType().isAssignable(Type.CHAR)) {
                    // Goes through longValue, so fractions are dropped first: Double 66.7 becomes
                    // 'B'.
                    poql_obj = POETQuery.makeOQLConstant(new Character((char) ((Number) obj).longValue()));
                } else if (((FilterTreeNode) bexpr).getType().isAssignable(Type.BYTE)) {
                    poql_obj = POETQuery.makeOQLConstant(new Byte((byte) ((Number) obj).longValue()));
                } else if (((FilterTreeNode) bexpr).getType().isAssignable(Type.SHORT)) {
                    poql_obj = POETQuery.makeOQLConstant(new Short(((Number) obj).shortValue()));
                } else if (((FilterTreeNode) bexpr).getType().isAssignable(Type.INT)) {
                    poql_obj = POETQuery.makeOQLConstant(new Integer(((Number) obj).intValue()));
                } else if (((FilterTreeNode) bexpr).getType().isAssignable(Type.LONG)) {
                    poql_obj = POETQuery.makeOQLConstant(new Long(((Number) obj).longValue()));
                } else if (((FilterTreeNode) bexpr).getType().isAssignable(Type.FLOAT)) {
                    poql_obj = POETQuery.makeOQLConstant(new Float(((Number) obj).floatValue()));
                } else if (((FilterTreeNode) bexpr).getType().isAssignable(Type.DOUBLE)) {
                    poql_obj = POETQuery.makeOQLConstant(new Double(((Number) obj).doubleValue()));
                } else if (((FilterTreeNode) bexpr).getType().isAssignable(Type.BIG_DECIMAL)) {
                    // BigDecimal and BigInteger inputs keep full precision; any other Number
                    // passes through double, so Float 0.1f becomes the exact binary expansion of
                    // that float.
                    poql_obj = POETQuery.makeOQLConstant(obj instanceof BigDecimal ? (BigDecimal) obj : obj instanceof BigInteger ? new BigDecimal((BigInteger) obj) : new BigDecimal(((Number) obj).doubleValue()));
                } else if (((FilterTreeNode) bexpr).getType().isAssignable(Type.BIG_INTEGER)) {
                    // A BigDecimal is truncated toward zero, so 3.9 becomes 3.
                    poql_obj = POETQuery.makeOQLConstant(obj instanceof BigInteger ? (BigInteger) obj : obj instanceof BigDecimal ? ((BigDecimal) obj).toBigInteger() : new BigInteger(String.valueOf(((Number) obj).longValue())));
                }

            } else {
                // Strings, booleans and other non-numeric values are rendered without conversion.
                poql_obj = POETQuery.makeOQLConstant(obj);
            }
        } else {
            poql_obj = POETQuery.makeOQLConstant(obj);
        }

        // This is null when the other operand's type matches none of the listed types, or when the
        // adapter returns null for the value.
        if (poql_obj == null) {
            throw new QueryEvalutionException(
                    new StringBuffer("parameter not supported ").append(obj.getClass().getName()).
                    toString());
        }

        return poql_obj;
    }

    /**
     * Replaces the map rather than copying it. contains() later puts into and removes from it, so
     * the caller's map is changed during visiting.
     */
    public void setConstantVariables(Map vars) {
        this.constVars = vars;
    }

    public void setImportResolver(ImportResolver imps) {
        this.impRes = imps;
    }

    public void setParameter(ParameterCollection params) {
        this.params = params;
    }

    /**
     * For each variable, builds a cast prefix from its Java class name with every dot escaped as
     * backslash-dot. For example, variable e of class com.x.Emp maps to "((com\.x\.Emp)e)". The
     * mapped form is used only when an unbound variable is the target of a field access.
     */
    public void setVariable(VariableCollection vars) {
        this.vars = vars;
        Variable var;
        for (Iterator j = this.vars.iterator(); j.hasNext();) {
            var = (Variable) j.next();
            // The two opening parentheses are closed after the class name and after the variable
            // name.
            String mapped = "((";
            StringTokenizer st = new StringTokenizer(var.getType().getJavaClass().getName(), ".", false);
            while (st.hasMoreTokens()) {
                mapped = new StringBuffer(mapped).append(st.nextToken()).toString();
                if (st.hasMoreTokens()) {
                    mapped = new StringBuffer(mapped).append("\\.").toString();
                }
            }
            mapped = new StringBuffer(mapped).append(")").append(var.getName()).append(")").toString();
            oqlVariableNameMapper.put(var.getName(), mapped);
        }
    }

    /** <b>visitXXXX(...)-Methods</b> **/

    public Object visit(AndExpression expr) {
        // When the left operand is a contains() call, that visit has already rendered the right
        // operand with the variable in scope. The right side is therefore not visited again, and
        // the contains() result stands for the whole conjunction.
        Object left = expr.getLeftExpression().visit(this);
        if (expr.getLeftExpression() instanceof ContainsMethodCallExpression) {
            return left;
        }
        Object right = expr.getRightExpression().visit(this);
        return new StringBuffer("(").append(left).append(" AND ").append(right).append(")").toString();
    }

    public Object visit(BitwiseNotExpression expr) {
        Object obj = expr.getExpression().visit(this);
        // Bitwise complement is rendered as a logical NOT, the same as NotExpression apart from
        // spacing.
        return new StringBuffer("(NOT ").append(obj).append(")").toString();
    }

    public Object visit(BooleanLiteralExpression expr) {
        // Literals go through makeOQLConstant, so a numeric literal takes the type of the operand
        // it is compared with.
        return makeOQLConstant(expr.getObject(), expr);
    }

    public Object visit(CastExpression expr) {
        // The inner expression is rendered first. Its text is then wrapped as "((pkg\.Cls)inner)",
        // using the same escaping as setVariable, with the class name taken from the node's class
        // metadata.
        Object obj = expr.getExpression().visit(this);
        ClassMetaData cmd = (ClassMetaData) expr.getMetadata();
        String mapped = "";
        StringTokenizer st = new StringTokenizer(cmd.getName(), ".", false);
        while (st.hasMoreTokens()) {
            mapped = new StringBuffer(mapped).append(st.nextToken()).toString();
            if (st.hasMoreTokens()) {
                mapped = new StringBuffer(mapped).append("\\.").toString();
            }

        }
        return new StringBuffer().append("((").append(mapped).append(")").append(obj).append(")").toString();
    }

    public Object visit(CharacterLiteralExpression expr) {
        return makeOQLConstant(expr.getObject(), expr);
    }

    public Object visit(ClassAccessExpression expr) {
        // Returns the Class object itself rather than text. ClassFieldAccessExpression casts its
        // target's result to Class.
        return expr.getType().getJavaClass();
    }

    public Object visit(ClassFieldAccessExpression expr) {
        Class cls = (Class) expr.getTarget().visit(this);
        try {
            // Reads the static field reflectively (get(null)) and renders its current value as a
            // constant. getDeclaredField finds only fields declared directly in that class.
            return makeOQLConstant(cls.getDeclaredField(expr.getName()).get(null), expr);
        } catch (NoSuchFieldException nsfe) {
            throw new QueryEvalutionException(
                    new StringBuffer("Class : ").append(cls).append(" NoSuchField : ").
                    append(expr.getName()).toString());
        } catch (IllegalAccessException iae) {
            throw new QueryEvalutionException(
                    new StringBuffer("Class : ").append(cls).append(" IllegalAccess : ").
                    append(expr.getName()).toString());
        }
    }

    public Object visit(ConditionalAndExpression expr) {
        // This is the same translation as AndExpression, including the contains() short-cut.
        Object left = expr.getLeftExpression().visit(this);
        if (expr.getLeftExpression() instanceof ContainsMethodCallExpression) {
            return left;
        }
        Object right = expr.getRightExpression().visit(this);
        return new StringBuffer("(").append(left).append(" AND ").append(right).append(")").toString();
    }

    public Object visit(ConditionalOrExpression expr) {
        // Both sides are always rendered. A contains() on either side renders the OR's right
        // operand as its own result.
        Object left = expr.getLeftExpression().visit(this);
        Object right = expr.getRightExpression().visit(this);
        return new StringBuffer("(").append(left).append(" OR ").append(right).append(")").toString();
    }

    public Object visit(ContainsMethodCallExpression expr) {

        // Parameter, bound-variable and persistent-field visits return raw values when they are
        // the contains() target. The target is therefore a raw Collection or value, a rendered
        // path string, or null.
        Object target = expr.getTarget().visit(this);
        Object obj;

        // A null collection contains nothing, so the call is rendered as the constant false.
        if (target == null) {
            obj = makeOQLConstant(Boolean.FALSE, expr);
            return obj;
        }

        // The argument must be a variable access; any other node fails this cast.
        String arg = ((VariableAccessExpression) expr.getArguments()[0]).getName();
        Variable var = vars.get(arg);
        // Each element is bound to the variable and the parent's right operand is rendered again,
        // giving "( false OR c1 OR c2 ...)". An empty collection yields "( false )". The variable is
        // marked constant only during this loop, so VariableAccessExpression returns its value.
        if (target instanceof Collection) {
            obj = var.getValue();
            // While the variable is bound, variable-access visits return the element itself (or
            // its rendered constant) instead of its name.
            constVars.put(arg, var);
            // The leading false makes the OR chain valid for an empty collection. For elements a
            // and b the result is "( false  OR <right with a> OR <right with b>)".
            obj = " false ";
            for (Iterator i = ((Collection) target).iterator(); i.hasNext();) {
                var.setValue(i.next());
                // The parent must be a binary expression. Its right operand is rendered once per
                // element with the variable bound to that element.
                obj = new StringBuffer((String) obj).append(" OR ").append((String) ((BinaryExpression) expr.getParent()).getRightExpression().visit(this)).toString();
            }
            obj = new StringBuffer("(").append(obj).append(")").toString();
            // The binding is removed so that later references render the variable by name.
            constVars.remove(arg);
        } else {

            // add Field to from statement; the variable is not constant
            // while the right side is visited
            boolean fault = false;
            // If the variable was marked constant, it is unbound while the right side is rendered
            // and bound again afterwards.
            if (constVars.containsKey(arg)) {
                fault = true;
                constVars.remove(arg);
            }
            from = new StringBuffer(from).append(", ").append(target).append(" AS ").append(arg).toString();

            // The rendered right operand becomes the whole result; the enclosing AND then returns
            // it alone.
            obj = ((BinaryExpression) expr.getParent()).getRightExpression().visit(this);
            if (fault) {
                constVars.put(arg, var);
            }
        }
        return obj;
    }

    public Object visit(DivExpression expr) {
        // Each arithmetic and comparison operator renders "(left op right)", visiting the left
        // side before the right.
        Object left = expr.getLeftExpression().visit(this);
        Object right = expr.getRightExpression().visit(this);
        return new StringBuffer("(").append(left).append(" / ").append(right).append(")").toString();
    }

    public Object visit(DoubleLiteralExpression expr) {
        return makeOQLConstant(expr.getObject(), expr);
    }

    public Object visit(EndsWithMethodCallExpression expr) {
        Object obj = expr.getTarget().visit(this);
        // The argument must render to a String, such as a string literal. Its first character,
        // taken to be the opening quote, is replaced by a quote and a * wildcard. A rendered
        // literal abc in quotes gives (target LIKE "*abc").
        String arg = (String) expr.getArguments()[0].visit(this);
        return new StringBuffer("(").append(obj).append(" LIKE \"*").append(arg.substring(1)).append(")").toString();
    }

    public Object visit(EqualsExpression expr) {
        Object left = expr.getLeftExpression().visit(this);
        Object right = expr.getRightExpression().visit(this);
        // Equality is written with a single = sign.
        return new StringBuffer("(").append(left).append(" = ").append(right).append(")").toString();
    }

    public Object visit(FieldAccessExpression expr) {
        // The target is either a raw value (a parameter, a bound variable or a persistent field
        // read earlier) or a rendered path string.
        Object target = expr.getTarget().visit(this);

        // A null raw value means navigation stopped at a null parameter or field.
        if (target == null) {
            throw new QueryEvalutionException(
                    new StringBuffer("Couldn't navigate through parameter, because ").append(expr.getName()).
                    append(" is null").toString());
        }

        if (target instanceof PersistenceCapable) {
            try {
                FieldAccess fieldAccess = new FieldAccess();

                // Reads the field by its metadata index through FieldAccess and the persistence
                // manager.
                target = fieldAccess.getField(pm, target, ((FieldMetaData) expr.getMetadata()).getFieldIndex());
                // The raw value is kept when the parent navigates further or iterates it in
                // contains(); otherwise it is rendered as a constant. For p.dept.name, p and dept
                // stay raw and name becomes a constant.
                if (expr.getParent() instanceof FieldAccessExpression ||
                        (expr.getParent() instanceof ContainsMethodCallExpression &&
                        ((ContainsMethodCallExpression) expr.getParent()).getTarget() == expr)) {
                    return target;
                }

                return makeOQLConstant(target, expr);
            } catch (Exception e) {
                // any failure reading the field is reported as one error
                throw new QueryEvalutionException(
                        "Couldn't navigate through parameter");
            }
        } else {
            // A non-persistent target is treated as rendered text and extended with the field
            // name, so " super" becomes " super.salary".
            return new StringBuffer(String.valueOf(target)).append(".").append(expr.getName()).toString();
        }
    }

    public Object visit(FilterTree tree) {
        // The filter is visited first, so every contains() alias is in from before it is joined to
        // the WHERE clause.
        Object filter = tree.getFilter().visit(this);
        if (filter == null) {
            // A null filter yields an empty string rather than a bare " WHERE ".
            return "";
        }
        return new StringBuffer(String.valueOf(from)).append(" WHERE ").
                append(filter).toString();
    }

    public Object visit(FloatLiteralExpression expr) {
        return makeOQLConstant(expr.getObject(), expr);
    }

    public Object visit(GreaterThanEqualExpression expr) {
        Object left = expr.getLeftExpression().visit(this);
        Object right = expr.getRightExpression().visit(this);
        return new StringBuffer("(").append(left).append(" >= ").append(right).append(")").toString();
    }

    public Object visit(GreaterThanExpression expr) {
        Object left = expr.getLeftExpression().visit(this);
        Object right = expr.getRightExpression().visit(this);
        return new StringBuffer("(").append(left).append(" > ").append(right).append(")").toString();
    }

    public Object visit(IdentifierExpression expr) {
        // An identifier that reaches this visitor was never resolved to a field, parameter,
        // variable or class.
        throw new QueryEvalutionException(
                new StringBuffer("unexpected Identifier found:").append(expr.getName()).toString());
    }

    public Object visit(IntegerLiteralExpression expr) {
        return makeOQLConstant(expr.getObject(), expr);
    }

    /**
     * Translates x.isEmpty() into a check that a sub select over x
     * counts zero elements.
     */
    public Object visit(IsEmptyMethodCallExpression expr) {
        // The target must render to a String path; a raw value here fails the cast.
        Object arg = expr.getTarget().visit(this);
        // invent a variable name
        String varName = new StringBuffer(((String) arg).replace('.', '_')).append("_").append(
                Integer.toHexString(new Random().nextInt())).toString();
        // The emptiness test counts a sub-select over the collection: ( COUNT ( SELECT v FROM
        // x.items AS v ) = 0 ).
        arg = new StringBuffer("( COUNT ( SELECT ").append(varName).
                append(" FROM ").append(arg).append(" AS ").append(varName).
                append(" ) = 0 )").toString();
        return arg;
    }

    public Object visit(LessThanEqualExpression expr) {
        Object left = expr.getLeftExpression().visit(this);
        Object right = expr.getRightExpression().visit(this);
        return new StringBuffer("(").append(left).append(" <= ").append(right).append(")").toString();
    }

    public Object visit(LessThanExpression expr) {
        Object left = expr.getLeftExpression().visit(this);
        Object right = expr.getRightExpression().visit(this);
        return new StringBuffer("(").append(left).append(" < ").append(right).append(")").toString();
    }

    public Object visit(LongLiteralExpression expr) {
        return makeOQLConstant(expr.getObject(), expr);
    }

    public Object visit(MethodCallExpression expr) {
        // Only method calls that have their own expression class are translated; any other call is
        // rejected here.
        throw new QueryEvalutionException(
                new StringBuffer("unexpected Method found:").append(expr.getMethodName()).toString());
    }

    public Object visit(MinusExpression expr) {
        Object left = expr.getLeftExpression().visit(this);
        Object right = expr.getRightExpression().visit(this);
        return new StringBuffer("(").append(left).append(" - ").append(right).append(")").toString();
    }

    public Object visit(ModExpression expr) {
        Object left = expr.getLeftExpression().visit(this);
        Object right = expr.getRightExpression().visit(this);
        // The remainder is written with the keyword MOD.
        return new StringBuffer("(").append(left).append(" MOD ").append(right).append(")").toString();
    }

    public Object visit(NotEqualsExpression expr) {
        Object left = expr.getLeftExpression().visit(this);
        Object right = expr.getRightExpression().visit(this);
        // Inequality is written as !=.
        return new StringBuffer("(").append(left).append(" != ").append(right).append(")").toString();
    }

    public Object visit(NotExpression expr) {
        Object obj = expr.getExpression().visit(this);
        // The negated operand is rendered inside the parentheses.
        return new StringBuffer("( NOT ").append(obj).append(")").toString();
    }

    public Object visit(NullLiteralExpression expr) {
        // Null is neither a Character nor a Number, so it takes the direct makeOQLConstant path.
        return makeOQLConstant(expr.getObject(), expr);
    }

    public Object visit(OrExpression expr) {
        Object left = expr.getLeftExpression().visit(this);
        Object right = expr.getRightExpression().visit(this);
        return new StringBuffer("(").append(left).append(" OR ").append(right).append(")").toString();
    }

    public Object visit(ParameterAccessExpression expr) {
        // The parameter must exist in params. Its value is read at translation time, so the query
        // text embeds it.
        Object obj = params.get(expr.getName()).getValue();
        // The raw value is returned for navigation or contains() iteration; otherwise it becomes a
        // constant typed to the other operand.
        if (expr.getParent() instanceof FieldAccessExpression ||
                (expr.getParent() instanceof ContainsMethodCallExpression &&
                ((ContainsMethodCallExpression) expr.getParent()).getTarget() == expr)) {
            return obj;
        }
        return makeOQLConstant(obj, expr);
    }

    public Object visit(PlusExpression expr) {
        Object left = expr.getLeftExpression().visit(this);
        Object right = expr.getRightExpression().visit(this);
        return new StringBuffer("(").append(left).append(" + ").append(right).append(")").toString();
    }

    public Object visit(StartsWithMethodCallExpression expr) {
        Object arg = expr.getTarget().visit(this);
        String str = (String) expr.getArguments()[0].visit(this);
        // The last character of the rendered argument, taken to be its closing quote, is replaced
        // by a wildcard and a quote, so abc in quotes gives (target LIKE "abc*").
        return new StringBuffer("(").append(arg).append(" LIKE ").append(str.substring(0, str.length() - 1)).append("*\")").toString();
    }

    public Object visit(StringLiteralExpression expr) {
        return makeOQLConstant(expr.getObject(), expr);
    }

    public Object visit(SuperExpression expr) {
        // Like this, super renders as a space followed by SELF, so both name the candidate object
        // the same way.
        return new StringBuffer(" ").append(SELF).toString();
    }

    public Object visit(ThisExpression expr) {
        return new StringBuffer(" ").append(SELF).toString();
    }

    public Object visit(TimesExpression expr) {
        Object left = expr.getLeftExpression().visit(this);
        Object right = expr.getRightExpression().visit(this);
        return new StringBuffer("(").append(left).append(" * ").append(right).append(")").toString();
    }

    public Object visit(UnaryMinusExpression expr) {
        Object obj = expr.getExpression().visit(this);
        // The operand is wrapped with a leading minus sign.
        return new StringBuffer("(-").append(obj).append(")").toString();
    }

    public Object visit(UnaryPlusExpression expr) {
        Object obj = expr.getExpression().visit(this);
        return new StringBuffer("(+").append(obj).append(")").toString();
    }

    public Object visit(VariableAccessExpression expr) {
        // A bound variable yields its value. The value is raw when navigated or iterated,
        // otherwise rendered as a typed constant.
        if (constVars.containsKey(expr.getName())) {
            if (expr.getParent() instanceof FieldAccessExpression ||
                    (expr.getParent() instanceof ContainsMethodCallExpression &&
                    ((ContainsMethodCallExpression) expr.getParent()).getTarget() == expr)) {
                return vars.get(expr.getName()).getValue();
            } else {
                return makeOQLConstant(vars.get(expr.getName()).getValue(), expr);
            }
        } else if (expr.getParent() instanceof FieldAccessExpression) {
            // An unbound variable under a field access yields its cast-prefixed form from
            // setVariable, such as ((com\.x\.Emp)e).
            return oqlVariableNameMapper.get(expr.getName());
        }

        // Otherwise the bare name is returned, which matches the alias that contains() adds to
        // from.
        return expr.getName();
    }

    public Object visit(XorExpression expr) {
        Object left = expr.getLeftExpression().visit(this);
        Object right = expr.getRightExpression().visit(this);
        // Exclusive or is expressed as (a OR b) AND NOT(a AND b). Each operand is visited once,
        // but its text appears twice in the output.
        return new StringBuffer("( (").
                append(left).append(" OR ").append(right).append(") AND ( NOT(").
                append(left).append(" AND ").append(right).append(")))").toString();
    }
}
