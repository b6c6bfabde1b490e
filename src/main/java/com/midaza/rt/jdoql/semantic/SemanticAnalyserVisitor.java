/*
 * Walks a parsed JDOQL filter tree bottom-up, giving every node a Type and throwing
 * QuerySemanticException where operands do not fit their operator. Each visit first visits its
 * children through checkBinary, checkUnary or direct calls, then reads the now-typed children and
 * sets its own type, so results travel upward through setType while every visit method returns
 * null. Along the way nodes replace themselves in their parent through setChild: bare identifiers
 * become parameter, variable, candidate-field or class accesses, dotted paths may become class
 * names or static field accesses, the supported method calls become dedicated call nodes, and
 * signs on number literals are folded away. The stack of bound collection variables is state
 * shared by the contains rewrite, identifier resolution and the two and-operators, which push and
 * pop it in a fixed order during one traversal.
 */
package com.midaza.rt.jdoql.semantic;

import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;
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
import com.midaza.rt.jdoql.filter.NumberLiteralExpression;
import com.midaza.rt.jdoql.filter.OrExpression;
import com.midaza.rt.jdoql.filter.ParameterAccessExpression;
import com.midaza.rt.jdoql.filter.PlusExpression;
import com.midaza.rt.jdoql.filter.StartsWithMethodCallExpression;
import com.midaza.rt.jdoql.filter.StringLiteralExpression;
import com.midaza.rt.jdoql.filter.SuperExpression;
import com.midaza.rt.jdoql.filter.ThisExpression;
import com.midaza.rt.jdoql.filter.TimesExpression;
import com.midaza.rt.jdoql.filter.UnaryExpression;
import com.midaza.rt.jdoql.filter.UnaryMinusExpression;
import com.midaza.rt.jdoql.filter.UnaryPlusExpression;
import com.midaza.rt.jdoql.filter.VariableAccessExpression;
import com.midaza.rt.jdoql.filter.XorExpression;
import com.midaza.rt.jdoql.imports.ImportResolver;
import com.midaza.rt.jdoql.parameters.Parameter;
import com.midaza.rt.jdoql.parameters.ParameterCollection;
import com.midaza.rt.jdoql.types.Type;
import com.midaza.rt.jdoql.variables.Variable;
import com.midaza.rt.jdoql.variables.VariableCollection;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.MetaData;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.Stack;

import javax.jdo.PersistenceManager;

/**
 * Holds one query's parameters, variables, import resolver and candidate class; class names are
 * loaded through the factory's loadUserClass and metadata comes from the persistence manager's
 * class manager, so every lookup in the analysis resolves names the same way.
 */
public class SemanticAnalyserVisitor extends DefaultFilterVisitor {

    /**
     * Declared query parameters; identifier resolution checks these first, so a parameter hides a
     * variable or candidate field with the same name.
     */
    private ParameterCollection params;
    private ImportResolver impRes;
    /**
     * Declared query variables; checked second during identifier resolution, and the contains
     * rewrite adds generated variables to this same collection.
     */
    private VariableCollection vars;
    /**
     * Candidate class: unqualified names that are neither parameters nor variables are looked up
     * among its persistent fields, and this and super take their types from it.
     */
    private Class cand;
    /**
     * Filled by casting the PersistenceManager given to the constructor, so any other
     * implementation fails there with ClassCastException.
     */
    private LocalPersistenceManager pm;
    /**
     * Names of variables currently bound by a contains call. A name is pushed when a variable
     * identifier is an argument of a method named contains, and popped either by the enclosing And
     * or ConditionalAnd after both its operands are visited, or by the contains rewrite when no
     * such and has the call as its left operand.
     */
    private Stack boundCollectionVariables = new Stack();
    /**
     * Lazily filled on first use through loadClass; the dotted-name test compares classes with
     * equals, so subclasses of IdentifierExpression do not match it.
     */
    static Class identifierExpressionClass;
    /**
     * Constructor for SemanticAnalyserVisitor.
     */
    public SemanticAnalyserVisitor(
        PersistenceManager manager,
        ParameterCollection params,
        VariableCollection vars,
        ImportResolver impRes,
        Class cand) {
            
            super();
            pm = (LocalPersistenceManager) manager;
            this.cand = cand;
            this.params = params;
            this.vars = vars;
            this.impRes = impRes;
    }

    /**
     * Needs both children already typed, which callers ensure by running checkBinary first. Each
     * side must be assignable to Type.NUMBER and the node takes the type Type.promote computes
     * from the pair; the left side is tested first, so when both are wrong the message names the
     * left.
     */
    private Object checkArithmetic(BinaryExpression expression) {

        if (expression.getLeftExpression().getType().isAssignable(Type.NUMBER)) {
            if (expression.getRightExpression().getType().isAssignable(Type.NUMBER)) {
                expression.setType(
                    Type.promote(
                        ((FilterTreeNode) expression.getLeftExpression()).getType(),
                        ((FilterTreeNode) expression.getRightExpression()).getType()));

            } else {
                throw new QuerySemanticException(
                    "right Expression of " + expression + " isn't of a numeric type ");
            }
        } else {
            throw new QuerySemanticException(
                "left Expression of " + expression + " isn't of a numeric type ");
        }

        return null;
    }

    /**
     * Unary counterpart: the one operand must be numeric and the node gets Type.promote of its
     * type, which the sign-folding visits then read to choose the kind of literal they build.
     */
    private Object checkArithmetic(UnaryExpression expression) {

        if (expression.getExpression().getType().isAssignable(Type.NUMBER)) {
            expression.setType(
                Type.promote(((FilterTreeNode) expression.getExpression()).getType()));

        } else {
            throw new QuerySemanticException(
                "Expression of " + expression + " isn't of a numeric type ");
        }

        return null;
    }

    /**
     * Visits left, then right. A visit may replace the child inside this node, so callers re-read
     * getLeftExpression and getRightExpression afterwards and see the replacement with its type,
     * not the node that was there before.
     */
    private Object checkBinary(BinaryExpression expression) {

        ((FilterTreeNode) expression.getLeftExpression()).visit(this);
        ((FilterTreeNode) expression.getRightExpression()).visit(this);
        return null;
    }

    /**
     * Accepts three pairings: both operands exactly Type.STRING, both exactly Type.DATE (tested by
     * identity, not isAssignable), or both numeric. A String paired with a Date skips the first
     * two branches and is judged by the numeric test instead.
     */
    private Object checkComparision(BinaryExpression expression) {

        if (expression.getLeftExpression().getType() == Type.STRING
            && expression.getRightExpression().getType() == Type.STRING) {
            expression.setType(Type.BOOLEAN_PRIMITIVE);

        } else if (
            expression.getLeftExpression().getType() == Type.DATE
                && expression.getRightExpression().getType() == Type.DATE) {
            expression.setType(Type.BOOLEAN_PRIMITIVE);
        } else if (expression.getLeftExpression().getType().isAssignable(Type.NUMBER)) {
            if (((FilterTreeNode) expression.getRightExpression())
                .getType()
                .isAssignable(Type.NUMBER)) {
                expression.setType(Type.BOOLEAN_PRIMITIVE);
            } else {
                throw new QuerySemanticException(
                    "right Expression of " + expression + " isn't of a comparable type ");
            }
        } else {
            throw new QuerySemanticException(
                "left Expression of " + expression + " isn't of a comparable type ");
        }

        return null;
    }

    /**
     * Both operands must be assignable to Type.BOOLEAN; the result is always the primitive boolean
     * type, whichever boolean form the operands had.
     */
    private Object checkLogical(BinaryExpression expression) {

        if (expression.getLeftExpression().getType().isAssignable(Type.BOOLEAN)) {
            if (expression.getRightExpression().getType().isAssignable(Type.BOOLEAN)) {
                expression.setType(Type.BOOLEAN_PRIMITIVE);

            } else {
                throw new QuerySemanticException(
                    "right Expression of " + expression + " isn't of type Boolean / boolean");
            }
        } else {
            throw new QuerySemanticException(
                "left Expression of " + expression + " isn't of type Boolean / boolean");
        }

        return null;
    }

    /**
     * Same rule for a single operand, used by the logical not.
     */
    private Object checkLogical(UnaryExpression expression) {

        if (expression.getExpression().getType().isAssignable(Type.BOOLEAN)) {
            expression.setType(Type.BOOLEAN_PRIMITIVE);

        } else {
            throw new QuerySemanticException(
                "Expression of " + expression + " isn't of type Boolean / boolean");
        }

        return null;
    }

    /**
     * Visits the only operand so the caller can read its type, or its replacement, afterwards.
     */
    private Object checkUnary(UnaryExpression expression) {

        ((FilterTreeNode) expression.getExpression()).visit(this);
        return null;
    }
    
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so the lazy lookup inside
     * the field-access visit needs no exception handling of its own.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException err) {
            throw new NoClassDefFoundError(err.getMessage());
        }    
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.AndExpression)
     */
    public Object visit(AndExpression expression) {

        // & is bitwise when the left operand is integral and logical otherwise; in the bitwise
        // case the right side must be integral too and the node takes the promoted type of the two
        // sides.
        checkBinary(expression);
        if (expression.getLeftExpression().getType().isAssignable(Type.INTEGRAL)) {
            if (expression.getRightExpression().getType().isAssignable(Type.INTEGRAL)) {
                expression.setType(
                    Type.promote(
                        ((FilterTreeNode) expression.getLeftExpression()).getType(),
                        ((FilterTreeNode) expression.getRightExpression()).getType()));
            } else {
                throw new QuerySemanticException(
                    "left Expression of " + expression + " is of a integral type, but right isn't");
            }

        } else {
            // Logical branch: both sides must be boolean.
            checkLogical(expression);
            // After checkBinary a contains call on the left has already become a
            // ContainsMethodCallExpression and its variable was pushed while it was visited. The
            // name stayed on the stack during the visit of the right operand, which is how uses of
            // that variable there got collection scope; popping here ends the binding.
            if (expression.getLeftExpression() instanceof ContainsMethodCallExpression) {
                boundCollectionVariables.pop();
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.BitwiseNotExpression)
     */
    public Object visit(BitwiseNotExpression expression) {

        // ~ needs an integral operand, and the node takes the promoted type of that operand.
        checkUnary(expression);

        if (expression.getExpression().getType().isAssignable(Type.INTEGRAL)) {
            expression.setType(Type.promote(((FilterTreeNode) expression.getExpression()).getType()));
        } else {
            throw new QuerySemanticException(
                "Expression of " + expression + " isn't of a integral type ");
        }

        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.BooleanLiteralExpression)
     */
    public Object visit(BooleanLiteralExpression expression) {

        expression.setType(Type.BOOLEAN_PRIMITIVE);
        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.CastExpression)
     */
    public Object visit(CastExpression expression) {

        // The operand is typed first, but its type is never compared with the cast target; only
        // the target name is checked. The name is resolved through the imports, loaded with
        // loadUserClass, and the node receives both the resulting type and the class manager's
        // metadata for that name.
        expression.getExpression().visit(this);
        String s = "";
        try {

            s = impRes.resolveClass(expression.getTypeName());

            expression.setType(
                Type.forJavaClass(
                    ((LocalPersManagerFactory) pm.getPersistenceManagerFactory()).loadUserClass(
                        s)));
            expression.setMetadata(
                pm.getClassManager().getClassMetaData(s));

        } catch (ClassNotFoundException err) {
            // Any ClassNotFoundException from the lookups above becomes a semantic error naming
            // the class string as far as it was resolved.
            throw new QuerySemanticException(s + " Class could not be found");
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.CharacterLiteralExpression)
     */
    public Object visit(CharacterLiteralExpression expression) {

        expression.setType(Type.CHAR_PRIMITIVE);
        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.ConditionalAndExpression)
     */
    public Object visit(ConditionalAndExpression expression) {

        checkBinary(expression);
        checkLogical(expression);
        // Same binding rule as the logical branch of &: a contains on the left keeps its variable
        // bound while the right side is visited and is released here.
        if (expression.getLeftExpression() instanceof ContainsMethodCallExpression) {
            boundCollectionVariables.pop();
        }

        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.ConditionalOrExpression)
     */
    public Object visit(ConditionalOrExpression expression) {

        // || never pops the stack: a contains directly under it is not the left operand of an and,
        // so the contains rewrite wraps it and pops its variable itself.
        checkBinary(expression);
        checkLogical(expression);

        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.DivExpression)
     */
    public Object visit(DivExpression expression) {
        // Arithmetic operators all follow one pattern: visit both sides, then require numeric
        // operands and take their promoted type.
        checkBinary(expression);
        checkArithmetic(expression);

        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.DoubleLiteralExpression)
     */
    public Object visit(DoubleLiteralExpression expression) {

        expression.setType(Type.DOUBLE_PRIMITIVE);
        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.EqualsExpression)
     */
    public Object visit(EqualsExpression expression) {
        // Only the operands are visited; no compatibility between their types is checked, so any
        // pair, null included, is accepted and the result is boolean.
        checkBinary(expression);
        expression.setType(Type.BOOLEAN_PRIMITIVE);
        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.FieldAccessExpression)
     */
    public Object visit(FieldAccessExpression expression) {

        // Collects the dotted path above the innermost target that is not a field access, e.g. for
        // x.y.z, parsed as ((x).y).z, name grows from z to y.z while target steps down to the
        // identifier x.
        String name = expression.getName();
        FilterTreeNode target = expression.getTarget();
        while (target instanceof FieldAccessExpression) {
            name = ((FieldAccessExpression) target).getName() + '.' + name;
            target = ((FieldAccessExpression) target).getTarget();
        }
        // Only an exact IdentifierExpression at the root is tried as the start of a qualified
        // class name.
        if (target.getClass().equals(
                    identifierExpressionClass != null ? identifierExpressionClass
                        : (identifierExpressionClass = loadClass("com.midaza.rt.jdoql.filter.IdentifierExpression")))) {

            // For x.y.z this builds the string x.y.z; if loadUserClass finds such a class, this
            // whole access is replaced by one identifier of that name and resolved through the
            // identifier visit. A ClassNotFoundException is swallowed and the path is handled as
            // field accesses instead. Because the fallback below visits the inner access, which
            // repeats this test, shorter prefixes are tried next, so in a.b.C.f the part a.b.C can
            // become the class while f is treated as its static field.
            String s = ((IdentifierExpression) target).getName() + "."+ name;
            try {
                ((LocalPersManagerFactory) pm.getPersistenceManagerFactory()).loadUserClass(s);
                IdentifierExpression classNode = new IdentifierExpression(s);
                expression.getParent().setChild(expression.getParent().getChildIndex(expression), classNode);
                classNode.visit(this);
                return null;
            } catch (ClassNotFoundException err) {
            }
        }
        
        // Resolve the target first; its visit may replace it, so getTarget is read again in each
        // test below.
        expression.getTarget().visit(this);
        // A class target means a static field. getDeclaredField finds only fields declared in that
        // class itself, not inherited ones, and the node is replaced by a
        // ClassFieldAccessExpression typed from the reflected field type.
        if (expression.getTarget() instanceof ClassAccessExpression) {

            try {
                Class cl =
                    ((LocalPersManagerFactory) pm.getPersistenceManagerFactory()).loadUserClass(
                        ((ClassAccessExpression) expression.getTarget()).getName());
                Field matchField = cl.getDeclaredField(expression.getName());

                ClassFieldAccessExpression cfae =
                    new ClassFieldAccessExpression(expression.getTarget(), expression.getName());

                expression.getParent().setChild(
                    expression.getParent().getChildIndex(expression),
                    cfae);
                cfae.setType(Type.forJavaClass(matchField.getType()));
            } catch (ClassNotFoundException err) {
                // The class was already loaded when the target became a ClassAccessExpression, so
                // a failure here is reported as unexpected.
                throw new QuerySemanticException(
                    "unexpected ClassNotFoundException in " + expression);
            } catch (NoSuchFieldException err2) {
                throw new QuerySemanticException(
                    "Static Field : "
                        + expression.getName()
                        + " not found in "
                        + ((ClassAccessExpression) expression.getTarget()).getName());
            }

        } else if (
            expression.getTarget() instanceof IdentifierExpression
                && ((IdentifierExpression) expression.getTarget()).getMetadata() != null) {
            // Class metadata is used as is; field metadata means the target is itself a persistent
            // field, so the class metadata of that field's type supplies the field being looked
            // up.
            MetaData meta =
                ((IdentifierExpression) expression.getTarget()).getMetadata();
            ClassMetaData classMetaData =
                (meta instanceof ClassMetaData
                    ? (ClassMetaData) meta
                    : ((FieldMetaData) meta).getTypeMetaData().asClassMetaData());
            // A missing field throws, naming the class searched. A found field's type name is
            // mapped to a primitive class for the eight primitive names and loaded with
            // loadUserClass otherwise, e.g. int gives int.class while java.util.Date is loaded by
            // name.
            FieldMetaData fieldMetaData = classMetaData.getFieldMetaData(expression.getName());
            if (fieldMetaData != null) {
                Class type = null;
                String typeName = fieldMetaData.getTypeMetaData().getName();
                if (typeName.equals("boolean")) {
                    type = boolean.class;
                } else if (typeName.equals("byte")) {
                    type = byte.class;
                } else if (typeName.equals("char")) {
                    type = char.class;
                } else if (typeName.equals("double")) {
                    type = double.class;
                } else if (typeName.equals("float")) {
                    type = float.class;
                } else if (typeName.equals("int")) {
                    type = int.class;
                } else if (typeName.equals("long")) {
                    type = long.class;
                } else if (typeName.equals("short")) {
                    type = short.class;
                } else {

                    try {
                        type =
                            ((LocalPersManagerFactory) pm.getPersistenceManagerFactory())
                                .loadUserClass(
                                typeName);
                    } catch (ClassNotFoundException e) {
                        throw new QuerySemanticException(
                            "Field "
                                + expression.getName()
                                + " has an unknown type");
                    }
                }
                // The access node keeps its field metadata so a further access on it can take the
                // field-metadata path above.
                expression.setType(Type.forJavaClass(type));
                expression.setMetadata(fieldMetaData);
            } else {
                throw new QuerySemanticException(
                    "Field : "
                        + expression.getName()
                        + " not found in "
                        + classMetaData.getName());
            }
        } else {
            // Reached by any target that is neither a class access nor an IdentifierExpression
            // with metadata, whatever its type.
            throw new QuerySemanticException(
                "Class : " + expression.getTarget() + " not Persistence Capable");
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.FilterTree)
     */
    public Object visit(FilterTree tree) {
        // The root filter must end up boolean-assignable; only then is the tree itself typed as
        // primitive boolean.
        tree.getFilter().visit(this);

        if (tree.getFilter() != null && tree.getFilter().getType().isAssignable(Type.BOOLEAN)) {
            tree.setType(Type.BOOLEAN_PRIMITIVE);
        } else {
            throw new QuerySemanticException("Filter not a Boolean Expression");
        }

        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.FloatLiteralExpression)
     */
    public Object visit(FloatLiteralExpression expression) {
        expression.setType(Type.FLOAT_PRIMITIVE);
        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.GreaterThanEqualExpression)
     */
    public Object visit(GreaterThanEqualExpression expression) {

        checkBinary(expression);
        checkComparision(expression);
        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.GreaterThanExpression)
     */
    public Object visit(GreaterThanExpression expression) {

        checkBinary(expression);
        checkComparision(expression);

        return null;
    }

    public Object visit(IdentifierExpression expression) {
        // Resolution order is parameter, variable, persistent field of the candidate class, then
        // class name through the imports; the first match replaces this identifier in its parent,
        // so the identifier must still be attached there.
        if (params.contains(expression.getName())) {
            Parameter parameter = params.get(expression.getName());
            ParameterAccessExpression value =
                new ParameterAccessExpression(parameter.getName());
            expression.getParent().setChild(
                expression.getParent().getChildIndex(expression),
                value);
            // The parameter access takes the declared type, and metadata looked up by that type's
            // Java class name.
            value.setType(parameter.getType());
            value.setMetadata(
                pm.getClassManager().getClassMetaData(
                    parameter.getType().getJavaClass().getName()));

        } else if (vars.contains(expression.getName())) {
            Variable var = vars.get(expression.getName());
            VariableAccessExpression value =
                new VariableAccessExpression(var.getName());
            expression.getParent().setChild(
                expression.getParent().getChildIndex(expression),
                value);
            value.setType(var.getType());
            value.setMetadata(
                pm.getClassManager().getClassMetaData(var.getType().getJavaClass().getName()));
            // At this point the parent is still the generic MethodCallExpression, because a call
            // visits its arguments before rewriting itself, so the test goes by the method name
            // string. The push happens before the scope decision below, so this occurrence itself
            // gets collection scope.
            if (value.getParent() instanceof MethodCallExpression)
                if (((MethodCallExpression) value.getParent()).getMethodName().equals("contains"))
                    boundCollectionVariables.push(var.getName());

            // Any use while the name is on the stack, such as in the right operand of an And whose
            // left operand is the binding contains, gets collection scope; every other use gets
            // extent scope.
            if (boundCollectionVariables.contains(var.getName()))
                var.markScopeCollection();
            else
                var.markScopeExtent();

        } else {
            // Neither parameter nor variable: look for a persistent field of the candidate class
            // and rewrite the bare name x as this.x.
            ClassMetaData classMetaData =
                pm.getClassManager().getClassMetaData(cand.getName());
            FieldMetaData fieldMetaData =
                classMetaData.getFieldMetaData(expression.getName());
            if (fieldMetaData != null) {

                // The new this node and the new field access are typed and given metadata directly
                // below instead of being visited again.
                ThisExpression target = new ThisExpression();
                FieldAccessExpression fae =
                    new FieldAccessExpression(target, expression.getName());
                expression.getParent().setChild(
                    expression.getParent().getChildIndex(expression),
                    fae);

                // Same type-name mapping as in the field-access visit: primitive names give
                // primitive classes, other names are loaded, and a load failure reports the
                // field's type as unknown.
                Class type = null;
                String typeName = fieldMetaData.getTypeMetaData().getName();
                if (typeName.equals("boolean")) {
                    type = boolean.class;
                } else if (typeName.equals("byte")) {
                    type = byte.class;
                } else if (typeName.equals("char")) {
                    type = char.class;
                } else if (typeName.equals("double")) {
                    type = double.class;
                } else if (typeName.equals("float")) {
                    type = float.class;
                } else if (typeName.equals("int")) {
                    type = int.class;
                } else if (typeName.equals("long")) {
                    type = long.class;
                } else if (typeName.equals("short")) {
                    type = short.class;
                } else {

                    try {
                        type =
                            ((LocalPersManagerFactory) pm.getPersistenceManagerFactory())
                                .loadUserClass(
                                typeName);
                    } catch (ClassNotFoundException e) {
                        throw new QuerySemanticException(
                            "Field "
                                + expression.getName()
                                + " has an unknown type");
                    }
                }
                target.setType(Type.forJavaClass(cand));
                fae.setType(Type.forJavaClass(type));
                fae.setMetadata(fieldMetaData);
                target.setMetadata(classMetaData);
            } else {
                // Last resort: treat the name as a class. Resolution and loading sit under catch
                // Exception, so any failure here, not only a missing class, becomes an
                // unknown-identifier error.
                try {
                    Class c =
                        ((LocalPersManagerFactory) pm.getPersistenceManagerFactory()).loadUserClass(
                            impRes.resolveClass(expression.getName()));
                    ClassAccessExpression cae = new ClassAccessExpression();
                    // The class node keeps the name resolved through the imports, which the
                    // static-field branch of the field-access visit later loads again.
                    cae.setName(impRes.resolveClass(expression.getName()));
                    expression.getParent().setChild(
                        expression.getParent().getChildIndex(expression),
                        cae);
                    cae.setType(Type.forJavaClass(c));

                } catch (Exception e) {
                    throw new QuerySemanticException(
                        "The identifier : " + expression.getName() + " is unknown");
                }
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.IntegerLiteralExpression)
     */
    public Object visit(IntegerLiteralExpression expression) {

        expression.setType(Type.INT_PRIMITIVE);
        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.LessThanEqualExpression)
     */
    public Object visit(LessThanEqualExpression expression) {

        checkBinary(expression);
        checkComparision(expression);

        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.LessThanExpression)
     */
    public Object visit(LessThanExpression expression) {

        checkBinary(expression);
        checkComparision(expression);

        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.LongLiteralExpression)
     */
    public Object visit(LongLiteralExpression expression) {

        expression.setType(Type.LONG_PRIMITIVE);
        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.MethodCallExpression)
     */
    public Object visit(MethodCallExpression expression) {

        // Target and then each argument are visited before the method name is examined, so the
        // checks below see replaced, typed nodes and a variable argument of contains is already on
        // the stack.
        expression.getTarget().visit(this);
        FilterTreeNode[] args = expression.getArguments();
        for (int i = 0; i < args.length; i++) {
            args[i].visit(this);
        }

        Class target = null;

        FieldMetaData fieldMetaData = null;

        // Exactly four names are accepted, each matched by exact string: isEmpty, startsWith,
        // endsWith and contains; any other name throws. A match replaces the generic call with its
        // dedicated node built from the same target and arguments.
        if (expression.getMethodName().equals("isEmpty")) { //jdo magic method isEmpty

            // isEmpty needs a Collection-assignable target and no arguments; the replacement is
            // typed primitive boolean.
            if (expression.getTarget().getType().isAssignable(Type.COLLECTION)) {
                if (expression.getArguments().length == 0) {
                    IsEmptyMethodCallExpression c =
                        new IsEmptyMethodCallExpression(
                            expression.getTarget(),
                            expression.getMethodName(),
                            expression.getArguments());
                    expression.getParent().setChild(
                        expression.getParent().getChildIndex(expression),
                        c);
                    c.setType(Type.BOOLEAN_PRIMITIVE);

                } else {

                    throw new QuerySemanticException("isEmpty must have no Arguments");
                }

            } else {

                throw new QuerySemanticException(
                    "Target Expression "
                        + expression.getTarget()
                        + " of the isEmpty call isn't of type Collection");
            }
        } else if (expression.getMethodName().equals("startsWith")) {

            // String target, exactly one argument, and that argument String-assignable; the checks
            // run in this order, so the first one to fail decides the message. endsWith below
            // applies the same three checks.
            if (expression.getTarget().getType().isAssignable(Type.STRING)) {
                if (expression.getArguments().length == 1) {
                    if (expression.getArguments()[0].getType().isAssignable(Type.STRING)) {
                        StartsWithMethodCallExpression c =
                            new StartsWithMethodCallExpression(
                                expression.getTarget(),
                                expression.getMethodName(),
                                expression.getArguments());
                        expression.getParent().setChild(
                            expression.getParent().getChildIndex(expression),
                            c);
                        c.setType(Type.BOOLEAN_PRIMITIVE);
                    } else {
                        throw new QuerySemanticException(
                            "startsWith Argument for "
                                + expression
                                + " must be of type String");
                    }
                } else {
                    throw new QuerySemanticException("startsWith must have one Argument");
                }

            } else {

                throw new QuerySemanticException(
                    "Target Expression "
                        + expression.getTarget()
                        + " of the startsWith call isn't of type String");
            }

        } else if (expression.getMethodName().equals("endsWith")) {
            if (expression.getTarget().getType().isAssignable(Type.STRING)) {
                if (expression.getArguments().length == 1) {
                    if (expression.getArguments()[0].getType().isAssignable(Type.STRING)) {
                        EndsWithMethodCallExpression c =
                            new EndsWithMethodCallExpression(
                                expression.getTarget(),
                                expression.getMethodName(),
                                expression.getArguments());
                        expression.getParent().setChild(
                            expression.getParent().getChildIndex(expression),
                            c);
                        c.setType(Type.BOOLEAN_PRIMITIVE);
                    } else {
                        throw new QuerySemanticException(
                            "endsWith Argument for "
                                + expression
                                + " must be of type String");
                    }
                } else {
                    throw new QuerySemanticException("endsWith must have one Argument");
                }

            } else {
                throw new QuerySemanticException(
                    "Target Expression "
                        + expression.getTarget()
                        + " of the endsWith call isn't of type String");
            }
        } else if (expression.getMethodName().equals("contains")) {
            // The target must be Collection-assignable and there must be exactly one argument, of
            // any type.
            if (expression.getTarget().getType().isAssignable(Type.COLLECTION)) {
                if (expression.getArguments().length == 1) {
                    Expression c =
                        new ContainsMethodCallExpression(
                            expression.getTarget(),
                            expression.getMethodName(),
                            expression.getArguments());
                    String name;
                    // A variable argument was pushed when it was resolved, so exactly one pop must
                    // follow: by the enclosing and whose left operand is this call, or by the else
                    // branch below.
                    if (expression.getArguments()[0] instanceof VariableAccessExpression) {
                        if ((expression.getParent() instanceof AndExpression
                            && ((AndExpression) expression.getParent()).getLeftExpression()
                                == expression)
                            || (expression.getParent() instanceof ConditionalAndExpression
                                && ((ConditionalAndExpression) expression.getParent())
                                    .getLeftExpression()
                                    == expression)) {
                            // already the left operand of an and, the variable is bound there

                        } else {
                            // Otherwise the call becomes (contains & true). This new And is not
                            // visited in this pass, so the name bound by this call is popped
                            // here.
                            c =
                                new AndExpression(
                                    c,
                                    new BooleanLiteralExpression(Boolean.TRUE));
                            boundCollectionVariables.pop();
                        }
                    } else {
                        // Any other argument, such as a literal or field path, is moved behind a
                        // fresh variable, and the call becomes (target.contains(v) & v == arg).
                        // For an argument of type java.lang.String the name is
                        // a_java_lang_String_Variable_ followed by the hex form of a random int.
                        name =
                            "a_"
                                + expression
                                    .getArguments()[0]
                                    .getType()
                                    .getJavaClass()
                                    .getName()
                                    .replace('.', '_')
                                + "_Variable_"
                                + Integer.toHexString(new Random().nextInt());
                        Variable var =
                            new Variable(
                                expression.getArguments()[0].getType().getJavaClass().getName(),
                                name);
                        var.setType(expression.getArguments()[0].getType());
                        // Registered in the shared collection so later stages see it, and given
                        // collection scope directly because it never passes through the identifier
                        // visit and is never pushed, so nothing needs popping.
                        vars.add(var);
                        var.markScopeCollection();
                        // Two separate access nodes are built so the contains argument and the
                        // left side of the equality each hold their own node, both typed like the
                        // original argument.
                        VariableAccessExpression varAccess =
                            new VariableAccessExpression(name);
                        varAccess.setType(expression.getArguments()[0].getType());
                        VariableAccessExpression varAccess2 =
                            new VariableAccessExpression(name);
                        varAccess2.setType(expression.getArguments()[0].getType());
                        ((ContainsMethodCallExpression) c).setArguments(new Expression[]{ varAccess });
                        // The equality's right side reuses the original argument node, which the
                        // argument visit has already typed.
                        c = new AndExpression(c, new EqualsExpression(varAccess2,expression.getArguments()[0]));
                    }
                    // Whichever node c now is, the bare contains, an And with true, or an And with
                    // the equality, takes the call's place and gets the boolean type; the inner
                    // contains of an And is left untyped here.
                    expression.getParent().setChild(
                        expression.getParent().getChildIndex(expression),
                        c);
                    c.setType(Type.BOOLEAN_PRIMITIVE);
                } else {
                    throw new QuerySemanticException("contains must have one Argument");
                }

            } else {
                throw new QuerySemanticException(
                    "Target Expression "
                        + expression.getTarget()
                        + " of the contains call isn't of type Collection");
            }
        } else {
            throw new QuerySemanticException(
                "The Method " + expression.getMethodName() + " isn't a valid JDO Function");
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.MinusExpression)
     */
    public Object visit(MinusExpression expression) {

        checkBinary(expression);
        checkArithmetic(expression);
        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.ModExpression)
     */
    public Object visit(ModExpression expression) {

        // % is checked like the other arithmetic operators: numeric operands and the promoted
        // type.
        checkBinary(expression);
        checkArithmetic(expression);

        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.NotEqualsExpression)
     */
    public Object visit(NotEqualsExpression expression) {

        // Like ==, only the operands are visited, with no check between their types.
        checkBinary(expression);
        expression.setType(Type.BOOLEAN_PRIMITIVE);
        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.NotExpression)
     */
    public Object visit(NotExpression expression) {

        // ! requires a boolean operand; unlike & and |, it has no integral form.
        checkUnary(expression);
        checkLogical(expression);

        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.NullLiteralExpression)
     */
    public Object visit(NullLiteralExpression expression) {

        // null gets its own Type.NULL, which == and != accept because they check no operand types.
        expression.setType(Type.NULL);

        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.OrExpression)
     */
    public Object visit(OrExpression expression) {

        // | mirrors &: an integral left operand means bitwise with the promoted type, otherwise
        // both sides must be boolean. It pops nothing, since a contains under | is not an and's
        // left operand and its own rewrite pops the variable.
        checkBinary(expression);
        if (expression.getLeftExpression().getType().isAssignable(Type.INTEGRAL)) {
            if (expression.getRightExpression().getType().isAssignable(Type.INTEGRAL)) {
                expression.setType(
                    Type.promote(
                        ((FilterTreeNode) expression.getLeftExpression()).getType(),
                        ((FilterTreeNode) expression.getRightExpression()).getType()));
            } else {
                throw new QuerySemanticException(
                    "left Expression of " + expression + " is of a integral type, but right isn't");
            }
        } else {
            checkLogical(expression);
        }

        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.PlusExpression)
     */
    public Object visit(PlusExpression expression) {

        checkBinary(expression);

        // + is string concatenation only when both sides are String-assignable; a String with any
        // other operand goes to the arithmetic check and fails there.
        if (expression.getLeftExpression().getType().isAssignable(Type.STRING)
            && expression.getRightExpression().getType().isAssignable(Type.STRING)) {
            expression.setType(Type.STRING);
        } else {
            checkArithmetic(expression);
        }

        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.StringLiteralExpression)
     */
    public Object visit(StringLiteralExpression expression) {

        expression.setType(Type.STRING);

        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.SuperExpression)
     */
    public Object visit(SuperExpression expression) {

        // super takes the type of the candidate's direct superclass and the class manager's
        // metadata looked up by that superclass name.
        expression.setMetadata(
            pm.getClassManager().getClassMetaData(
                cand.getSuperclass().getName()));
        expression.setType(Type.forJavaClass(cand.getSuperclass()));

        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.ThisExpression)
     */
    public Object visit(ThisExpression expression) {

        // this takes the candidate class and its metadata, the same values the identifier visit
        // sets on the this node it creates for a bare field name.
        expression.setMetadata(pm.getClassManager().getClassMetaData(cand.getName()));
        expression.setType(Type.forJavaClass(cand));
        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.TimesExpression)
     */
    public Object visit(TimesExpression expression) {

        checkBinary(expression);
        checkArithmetic(expression);

        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.UnaryMinusExpression)
     */
    public Object visit(UnaryMinusExpression expression) {

        // After typing, a sign applied directly to a number literal is folded into a new literal
        // that replaces the minus node. The literal kind follows the promoted type, tested as
        // double, then float, then long, else int, and the operand's value is read in that kind
        // and multiplied by -1; an operand of 2.5 with a double-assignable type thus becomes the
        // double literal -2.5. Negation uses Java arithmetic of that kind, so an int operand of
        // Integer.MIN_VALUE stays Integer.MIN_VALUE.
        checkUnary(expression);
        checkArithmetic(expression);

        if (expression.getExpression() instanceof NumberLiteralExpression) {
            FilterTreeNode node = null;
            if (expression.getType().isAssignable(Type.DOUBLE)) {
                node =
                    new DoubleLiteralExpression(
                        new Double(((NumberLiteralExpression) expression.getExpression()).getDouble() * (-1)));
                node.setType(Type.DOUBLE_PRIMITIVE);

            } else if (expression.getType().isAssignable(Type.FLOAT)) {
                node =
                    new FloatLiteralExpression(
                        new Float(((NumberLiteralExpression) expression.getExpression()).getFloat() * (-1)));
                node.setType(Type.FLOAT_PRIMITIVE);
            } else if (expression.getType().isAssignable(Type.LONG)) {
                node =
                    new LongLiteralExpression(
                        new Long(((NumberLiteralExpression) expression.getExpression()).getLong() * (-1)));
                node.setType(Type.LONG_PRIMITIVE);
            } else {
                node =
                    new IntegerLiteralExpression(
                        new Integer(((NumberLiteralExpression) expression.getExpression()).getInt() * (-1)));
                node.setType(Type.INT_PRIMITIVE);
            }
            expression.getParent().setChild(
                expression.getParent().getChildIndex(expression),
                node);
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.UnaryPlusExpression)
     */
    public Object visit(UnaryPlusExpression expression) {

        // The plus is dropped by replacing it with a new literal of the same value; the value is
        // read through getDouble, getFloat, getLong or getInt according to the promoted type, so
        // the new literal's kind follows the promotion rather than the kind of the original
        // literal.
        checkUnary(expression);
        checkArithmetic(expression);

        if (expression.getExpression() instanceof NumberLiteralExpression) {
            FilterTreeNode node = null;
            if (expression.getType().isAssignable(Type.DOUBLE)) {
                node =
                    new DoubleLiteralExpression(
                        new Double(((NumberLiteralExpression) expression.getExpression()).getDouble()));
                node.setType(Type.DOUBLE_PRIMITIVE);
            } else if (expression.getType().isAssignable(Type.FLOAT)) {
                node =
                    new FloatLiteralExpression(
                        new Float(((NumberLiteralExpression) expression.getExpression()).getFloat()));
                node.setType(Type.FLOAT_PRIMITIVE);
            } else if (expression.getType().isAssignable(Type.LONG)) {
                node =
                    new LongLiteralExpression(
                        new Long(((NumberLiteralExpression) expression.getExpression()).getLong()));
                node.setType(Type.LONG_PRIMITIVE);
            } else {
                node =
                    new IntegerLiteralExpression(
                        new Integer(((NumberLiteralExpression) expression.getExpression()).getInt()));
                node.setType(Type.INT_PRIMITIVE);
            }
            expression.getParent().setChild(
                expression.getParent().getChildIndex(expression),
                node);
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.midaza.rt.jdoql.filter.FilterVisitor#visit(com.midaza.rt.jdoql.filter.XorExpression)
     */
    public Object visit(XorExpression expression) {

        // ^ accepts only boolean operands here; unlike & and |, it has no integral branch.
        checkBinary(expression);
        checkLogical(expression);

        return null;
    }

}
