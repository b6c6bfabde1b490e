/*
 * Evaluates a parsed query filter against one candidate object entirely in memory, producing
 * Boolean.TRUE or Boolean.FALSE at the root and intermediate values such as numbers, strings,
 * collections or the UNDEFINED marker below it. A caller sets the candidate, parameters, variables
 * and import resolver, then visits the FilterTree. Each visit method evaluates its children
 * through the same visitor and passes UNDEFINED or null upward by fixed rules. Numeric operands go
 * through promotionBinary before arithmetic or comparison, and the expression's static type picks
 * the result class. A contains call binds a variable to each collection element in turn and
 * evaluates its parent's right operand with a fresh visitor that shares the same state.
 */
package com.midaza.rt.jdoql.evaluator.memory;

import com.midaza.jdo.ObjectIds;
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
import com.midaza.rt.jdoql.filter.FieldAccessExpression;
import com.midaza.rt.jdoql.filter.FilterTree;
import com.midaza.rt.jdoql.filter.FloatLiteralExpression;
import com.midaza.rt.jdoql.filter.GreaterThanEqualExpression;
import com.midaza.rt.jdoql.filter.GreaterThanExpression;
import com.midaza.rt.jdoql.filter.IntegerLiteralExpression;
import com.midaza.rt.jdoql.filter.IsEmptyMethodCallExpression;
import com.midaza.rt.jdoql.filter.LessThanEqualExpression;
import com.midaza.rt.jdoql.filter.LessThanExpression;
import com.midaza.rt.jdoql.filter.LongLiteralExpression;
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
import com.midaza.rt.jdoql.variables.VariableCollection;
import com.midaza.rt.metadata.FieldMetaData;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;

/**
 * One instance holds the state for evaluating one candidate. The setters must run before visiting,
 * because the parameter and variable visit methods call get on params and vars directly.
 */
public class MemoryEvaluatorVisitor
  extends DefaultFilterVisitor
{
  // Marker for a sub-expression whose value cannot be determined
  private static MemoryEvaluatorVisitor.Undefined UNDEFINED = new MemoryEvaluatorVisitor.Undefined();
  /**
   * Candidate object under test; both this and super evaluate to it.
   */
  private Object obj;
  private ParameterCollection params;
  private ImportResolver impRes;
  /**
   * Variable bindings, shared with the nested visitors that contains creates, which overwrite the
   * bound values while they iterate.
   */
  private VariableCollection vars;
  /**
   * Used to reach the factory that loads user classes, and passed to the field reader for field
   * access.
   */
  private LocalPersistenceManager pm;
  
  public MemoryEvaluatorVisitor(PersistenceManager pm)
  {
    // Any PersistenceManager that is not a LocalPersistenceManager fails here with
    // ClassCastException.
    this.pm = ((LocalPersistenceManager)pm);
  }
  
  /**
   * Returns 0 on equality first, so the remaining branches only need to report the sign: Double,
   * Float, Long, Integer and Date return 1 or -1, and only BigDecimal, BigInteger and String
   * return their own compareTo result. obj2 is cast to obj1's class, so callers promote numeric
   * operands beforehand. Example: Long 5 against Long 3 are not equal and 5 > 3, so the result is
   * 1. A class not listed here, such as Boolean, yields 0, which makes >= and <= true and > and <
   * false.
   */
  private int compareTo(Object obj1, Object obj2)
  {
    if (obj1.equals(obj2)) {
      return 0;
    }
    if ((obj1 instanceof BigDecimal)) {
      return ((BigDecimal)obj1).compareTo((BigDecimal)obj2);
    }
    if ((obj1 instanceof BigInteger)) {
      return ((BigInteger)obj1).compareTo((BigInteger)obj2);
    }
    if ((obj1 instanceof Double)) {
      return ((Double)obj1).doubleValue() > ((Double)obj2).doubleValue() ? 1 : -1;
    }
    if ((obj1 instanceof Float)) {
      return ((Float)obj1).floatValue() > ((Float)obj2).floatValue() ? 1 : -1;
    }
    if ((obj1 instanceof Long)) {
      return ((Long)obj1).longValue() > ((Long)obj2).longValue() ? 1 : -1;
    }
    if ((obj1 instanceof Integer)) {
      return ((Integer)obj1).intValue() > ((Integer)obj2).intValue() ? 1 : -1;
    }
    if ((obj1 instanceof String)) {
      return ((String)obj1).compareTo((String)obj2);
    }
    if ((obj1 instanceof Date)) {
      return ((Date)obj1).getTime() > ((Date)obj2).getTime() ? 1 : -1;
    }
    return 0;
  }
  
  // Converts both numeric operands to their common, widest type
  private Object[] promotionBinary(Object obj1, Object obj2)
  {
    // A char takes part in arithmetic by its code value, so 'b' becomes Integer 98. This lets char
    // and numeric operands mix in later branches.
    if ((obj1 instanceof Character)) {
      obj1 = new Integer(((Character)obj1).charValue());
    }
    if ((obj2 instanceof Character)) {
      obj2 = new Integer(((Character)obj2).charValue());
    }
    // If either operand is not a Number after char conversion, both are returned unchanged, for
    // example String or Date pairs headed for compareTo.
    if (((obj1 instanceof Number)) && ((obj2 instanceof Number))) {
      // When both operands are already BigDecimal, neither inner branch applies and their scales
      // stay as they were.
      if (((obj1 instanceof BigDecimal)) || ((obj2 instanceof BigDecimal)))
      {
        if (((obj1 instanceof BigDecimal)) && (!(obj2 instanceof BigDecimal))) {
          // The other operand is converted from its decimal text and both sides take the larger
          // scale, so Integer 3 against a BigDecimal of scale 2 becomes 3.00 and no digits are
          // dropped.
          obj2 = new BigDecimal(obj2.toString());
          int scale = Math.max(((BigDecimal)obj1).scale(), ((BigDecimal)obj2).scale());
          obj1 = ((BigDecimal)obj1).setScale(scale);
          obj2 = ((BigDecimal)obj2).setScale(scale);
        } else if ((!(obj1 instanceof BigDecimal)) && ((obj2 instanceof BigDecimal))) {
          obj1 = new BigDecimal(obj1.toString());
          int scale = Math.max(((BigDecimal)obj1).scale(), ((BigDecimal)obj2).scale());
          obj1 = ((BigDecimal)obj1).setScale(scale);
          obj2 = ((BigDecimal)obj2).setScale(scale);
        }
      }
      else if (((obj1 instanceof BigInteger)) || ((obj2 instanceof BigInteger)))
      {
        // A BigInteger meeting a floating value widens both to BigDecimal. new BigDecimal(double)
        // keeps the exact binary value of the double. obj2 must be the BigInteger here because
        // obj1 is floating.
        if (((obj1 instanceof Float)) || ((obj1 instanceof Double)))
        {
          obj1 = new BigDecimal(((Number)obj1).doubleValue());
          obj2 = new BigDecimal((BigInteger)obj2);
        }
        else if (((obj2 instanceof Float)) || ((obj2 instanceof Double)))
        {
          obj1 = new BigDecimal((BigInteger)obj1);
          obj2 = new BigDecimal(((Number)obj2).doubleValue());
        }
        else if (((obj1 instanceof BigInteger)) && (!(obj2 instanceof BigInteger)))
        {
          // Integral operands reach BigInteger through their decimal text, so Long 7 becomes
          // BigInteger 7 with no loss.
          obj2 = new BigInteger(obj2.toString());
        }
        else if ((!(obj1 instanceof BigInteger)) && ((obj2 instanceof BigInteger)))
        {
          obj1 = new BigInteger(obj1.toString());
        }
      }
      else if (((obj1 instanceof Double)) || ((obj2 instanceof Double)))
      {
        if ((obj1 instanceof Double)) {
          obj2 = new Double(((Number)obj2).doubleValue());
        } else if ((obj2 instanceof Double)) {
          obj1 = new Double(((Number)obj1).doubleValue());
        }
      }
      else if (((obj1 instanceof Float)) || ((obj2 instanceof Float)))
      {
        if ((obj1 instanceof Float)) {
          obj2 = new Float(((Number)obj2).floatValue());
        } else if ((obj2 instanceof Float)) {
          obj1 = new Float(((Number)obj1).floatValue());
        }
      }
      else if (((obj1 instanceof Long)) || ((obj2 instanceof Long)))
      {
        if ((obj1 instanceof Long)) {
          obj2 = new Long(((Number)obj2).longValue());
        } else if ((obj2 instanceof Long)) {
          obj1 = new Long(((Number)obj1).longValue());
        }
      }
      else
      {
        obj1 = new Integer(((Number)obj1).intValue());
        obj2 = new Integer(((Number)obj2).intValue());
      }
    }
    return new Object[] { obj1, obj2 };
  }
  
  public void setImportResolver(ImportResolver impRes)
  {
    this.impRes = impRes;
  }
  
  public void setParameter(ParameterCollection params)
  {
    this.params = params;
  }
  
  /**
   * The same object serves both this and super.
   */
  public void setThis(Object obj)
  {
    this.obj = obj;
  }
  
  public void setVariable(VariableCollection vars)
  {
    this.vars = vars;
  }
  
  /**
   * Single & serves as both logical and bitwise and. If the left side is a contains call, its
   * result is returned at once, because contains has already evaluated this node's right operand
   * for each element. A false side wins even against null or UNDEFINED, so null & false gives
   * FALSE. When neither side is false, a null or UNDEFINED side gives UNDEFINED. Two trues give
   * TRUE. Otherwise the operands are integers and are and-ed bitwise after promotion. Example:
   * Integer 6 & Long 3 promotes to Long and gives Long 2.
   */
  public Object visit(AndExpression expr)
  {
    Object obj1 = expr.getLeftExpression().visit(this);
    if ((expr.getLeftExpression() instanceof ContainsMethodCallExpression)) {
      return obj1;
    }
    // The right operand is skipped once the left is false, even for this non-conditional form.
    if (((obj1 instanceof Boolean)) && (!((Boolean)obj1).booleanValue())) {
      return Boolean.FALSE;
    }
    Object obj2 = expr.getRightExpression().visit(this);
    if (((obj2 instanceof Boolean)) && (!((Boolean)obj2).booleanValue())) {
      return Boolean.FALSE;
    }
    if ((obj1 == null) || (obj1 == UNDEFINED) || (obj2 == null) || (obj2 == UNDEFINED)) {
      return UNDEFINED;
    }
    if (((obj2 instanceof Boolean)) && (((Boolean)obj2).booleanValue()) && 
      ((obj1 instanceof Boolean)) && (((Boolean)obj1).booleanValue())) {
      return Boolean.TRUE;
    }
    Object[] objs = promotionBinary(obj1, obj2);
    obj1 = objs[0];
    obj2 = objs[1];
    if (expr.getType().isAssignable(Type.BIG_INTEGER)) {
      return ((BigInteger)obj1).and((BigInteger)obj2);
    }
    if (expr.getType().isAssignable(Type.LONG)) {
      return new Long(((Number)obj1).longValue() & ((Number)obj2).longValue());
    }
    return new Integer(((Number)obj1).intValue() & ((Number)obj2).intValue());
  }
  
  /**
   * Result class follows the expression type; Integer 5 gives Integer -6.
   */
  public Object visit(BitwiseNotExpression expr)
  {
    Object obj = expr.getExpression().visit(this);
    if ((obj == UNDEFINED) || (obj == null)) {
      return UNDEFINED;
    }
    if (expr.getType().isAssignable(Type.BIG_INTEGER)) {
      return ((BigInteger)obj).not();
    }
    if (expr.getType().isAssignable(Type.LONG)) {
      return new Long(~((Number)obj).longValue());
    }
    return new Integer(~((Number)obj).intValue());
  }
  
  public Object visit(BooleanLiteralExpression expr)
  {
    return expr.getObject();
  }
  
  /**
   * A null value passes through as null. No conversion is done: the value is returned unchanged
   * only when its runtime class fits the target's Java class, otherwise the result is UNDEFINED.
   */
  public Object visit(CastExpression expr)
  {
    Object obj = expr.getExpression().visit(this);
    if (obj == null) {
      return null;
    }
    if (obj == UNDEFINED) {
      return UNDEFINED;
    }
    if (expr.getType().getJavaClass().isAssignableFrom(obj.getClass())) {
      return obj;
    }
    return UNDEFINED;
  }
  
  public Object visit(CharacterLiteralExpression expr)
  {
    return expr.getObject();
  }
  
  /**
   * Resolves the name through the imports and loads it with the factory's user-class loader. Any
   * exception, including a missing import resolver, gives UNDEFINED.
   */
  public Object visit(ClassAccessExpression expr)
  {
    try
    {
      LocalPersManagerFactory pmFact = (LocalPersManagerFactory)this.pm.getPersistenceManagerFactory();
      return pmFact.loadUserClass(this.impRes.resolveClass(expr.getName()));
    }
    catch (Exception ex) {}
    return UNDEFINED;
  }
  
  /**
   * The target must evaluate to a Class. getDeclaredField finds only fields declared on that class
   * itself, not inherited ones. get(null) reads a static field. A field that is missing or
   * inaccessible gives UNDEFINED.
   */
  public Object visit(ClassFieldAccessExpression expr)
  {
    Object obj = expr.getTarget().visit(this);
    if (obj == UNDEFINED) {
      return UNDEFINED;
    }
    try
    {
      Field field = ((Class)obj).getDeclaredField(expr.getName());
      return field.get(null);
    }
    catch (NoSuchFieldException ex)
    {
      return UNDEFINED;
    }
    catch (IllegalAccessException ex) {}
    return UNDEFINED;
  }
  
  /**
   * Like the & handler but purely logical. After the false checks and the null or UNDEFINED
   * checks, any remaining pair gives TRUE. Example: UNDEFINED && FALSE gives FALSE, and UNDEFINED
   * && TRUE gives UNDEFINED.
   */
  public Object visit(ConditionalAndExpression expr)
  {
    Object obj1 = expr.getLeftExpression().visit(this);
    if ((expr.getLeftExpression() instanceof ContainsMethodCallExpression)) {
      return obj1;
    }
    if (((obj1 instanceof Boolean)) && (!((Boolean)obj1).booleanValue())) {
      return Boolean.FALSE;
    }
    Object obj2 = expr.getRightExpression().visit(this);
    if (((obj2 instanceof Boolean)) && (!((Boolean)obj2).booleanValue())) {
      return Boolean.FALSE;
    }
    if ((obj1 == null) || (obj1 == UNDEFINED) || (obj2 == null) || (obj2 == UNDEFINED)) {
      return UNDEFINED;
    }
    return Boolean.TRUE;
  }
  
  /**
   * A true side wins regardless of the other, so UNDEFINED || TRUE gives TRUE. Otherwise a null or
   * UNDEFINED side gives UNDEFINED, and two defined non-true values give FALSE. Unlike the &
   * handlers, there is no special case for a contains call on the left.
   */
  public Object visit(ConditionalOrExpression expr)
  {
    Object obj1 = expr.getLeftExpression().visit(this);
    if (((obj1 instanceof Boolean)) && (((Boolean)obj1).booleanValue())) {
      return Boolean.TRUE;
    }
    Object obj2 = expr.getRightExpression().visit(this);
    if (((obj2 instanceof Boolean)) && (((Boolean)obj2).booleanValue())) {
      return Boolean.TRUE;
    }
    if ((obj1 == null) || (obj1 == UNDEFINED) || (obj2 == null) || (obj2 == UNDEFINED)) {
      return UNDEFINED;
    }
    return Boolean.FALSE;
  }
  
  /**
   * The target must be a Collection and the first argument a variable reference, and this node
   * must be the left operand of a BinaryExpression whose right operand uses that variable. Each
   * element is bound to the variable, the right operand is evaluated, and TRUE is returned at the
   * first element that makes it true. Example: for items {a, b} and items.contains(v) && v.price >
   * 10, with a.price 5 and b.price 20, a gives FALSE and b gives TRUE. A null or empty collection
   * gives FALSE without evaluating the right side.
   */
  public Object visit(ContainsMethodCallExpression expr)
  {
    Object obj1 = expr.getTarget().visit(this);
    if (obj1 == UNDEFINED) {
      return UNDEFINED;
    }
    if ((obj1 == null) || (((Collection)obj1).isEmpty())) {
      return Boolean.FALSE;
    }
    VariableAccessExpression var = (VariableAccessExpression)expr.getArguments()[0];
    String name = var.getName();
    Iterator it = ((Collection)obj1).iterator();
    // Binds the variable to each element and evaluates the sibling expression until it holds
    while (it.hasNext())
    {
      Object obj2 = it.next();
      this.vars.get(name).setValue(obj2);
      // The nested visitor is configured with the same import resolver, parameters, variables and
      // candidate, so the right operand sees the binding made just above.
      MemoryEvaluatorVisitor visitor = new MemoryEvaluatorVisitor(this.pm);
      visitor.setImportResolver(this.impRes);
      visitor.setParameter(this.params);
      visitor.setVariable(this.vars);
      visitor.setThis(this.obj);
      BinaryExpression parentExpr = (BinaryExpression)expr.getParent();
      Object obj3 = parentExpr.getRightExpression().visit(visitor);
      // The binding is cleared before the result check, so the variable is null after the loop
      // even when the method returns early with TRUE.
      this.vars.get(name).setValue(null);
      if (((obj3 instanceof Boolean)) && (((Boolean)obj3).booleanValue())) {
        return Boolean.TRUE;
      }
    }
    return Boolean.FALSE;
  }
  
  /**
   * Division by zero in the int, long, BigInteger or BigDecimal branches throws
   * ArithmeticException, which is turned into UNDEFINED. Double and Float instead follow IEEE
   * rules and yield Infinity or NaN. Example: Integer 7 / Integer 2 gives Integer 3.
   */
  public Object visit(DivExpression expr)
  {
    Object obj1 = expr.getLeftExpression().visit(this);
    if ((obj1 == UNDEFINED) || (obj1 == null)) {
      return UNDEFINED;
    }
    Object obj2 = expr.getRightExpression().visit(this);
    if ((obj2 == UNDEFINED) || (obj2 == null)) {
      return UNDEFINED;
    }
    try
    {
      Object[] objs = promotionBinary(obj1, obj2);
      obj1 = objs[0];
      obj2 = objs[1];
      if (expr.getType().isAssignable(Type.BIG_DECIMAL)) {
        // The int overload of divide takes a rounding mode, where 4 is BigDecimal.ROUND_HALF_UP,
        // and keeps the dividend's scale. Promotion has made both scales equal, so BigDecimal 2.00
        // / Integer 3 becomes 2.00 / 3.00 and gives 0.67.
        return ((BigDecimal)obj1).divide((BigDecimal)obj2, 4);
      }
      if (expr.getType().isAssignable(Type.BIG_INTEGER)) {
        return ((BigInteger)obj1).divide((BigInteger)obj2);
      }
      if (expr.getType().isAssignable(Type.DOUBLE)) {
        return new Double(((Number)obj1).doubleValue() / ((Number)obj2).doubleValue());
      }
      if (expr.getType().isAssignable(Type.FLOAT)) {
        return new Float(((Number)obj1).floatValue() / ((Number)obj2).floatValue());
      }
      if (expr.getType().isAssignable(Type.LONG)) {
        return new Long(((Number)obj1).longValue() / ((Number)obj2).longValue());
      }
      return new Integer(((Number)obj1).intValue() / ((Number)obj2).intValue());
    }
    catch (ArithmeticException ex) {}
    return UNDEFINED;
  }
  
  public Object visit(DoubleLiteralExpression expr)
  {
    return expr.getObject();
  }
  
  /**
   * Both sides are cast to String; a null or UNDEFINED side gives UNDEFINED rather than FALSE.
   */
  public Object visit(EndsWithMethodCallExpression expr)
  {
    Object obj1 = expr.getTarget().visit(this);
    if ((obj1 == UNDEFINED) || (obj1 == null)) {
      return UNDEFINED;
    }
    Object obj2 = expr.getArguments()[0].visit(this);
    if ((obj2 == UNDEFINED) || (obj2 == null)) {
      return UNDEFINED;
    }
    return new Boolean(((String)obj1).endsWith((String)obj2));
  }
  
  /**
   * Unlike the ordering comparisons, null is a value here. Two nulls are equal, and one null gives
   * FALSE. UNDEFINED on either side gives UNDEFINED.
   */
  public Object visit(EqualsExpression expr)
  {
    Object obj1 = expr.getLeftExpression().visit(this);
    if (obj1 == UNDEFINED) {
      return UNDEFINED;
    }
    Object obj2 = expr.getRightExpression().visit(this);
    if (obj2 == UNDEFINED) {
      return UNDEFINED;
    }
    if ((obj1 == null) && (obj2 == null)) {
      return Boolean.TRUE;
    }
    if ((obj1 == null) || (obj2 == null)) {
      return Boolean.FALSE;
    }
    // Promotion lets mixed numeric classes compare by value. Integer 3 == Long 3 becomes Long 3
    // equals Long 3, which is TRUE. Integer 3 against BigDecimal 3.00 becomes 3.00 against 3.00.
    if ((((obj1 instanceof Number)) || ((obj1 instanceof Character))) && (
      ((obj2 instanceof Number)) || ((obj2 instanceof Character))))
    {
      Object[] objs = promotionBinary(obj1, obj2);
      obj1 = objs[0];
      obj2 = objs[1];
      return new Boolean(obj1.equals(obj2));
    }
    if (((obj1 instanceof String)) && ((obj2 instanceof String))) {
      return new Boolean(obj1.equals(obj2));
    }
    if (((obj1 instanceof Date)) && ((obj2 instanceof Date))) {
      return new Boolean(obj1.equals(obj2));
    }
    if (((obj1 instanceof Boolean)) && ((obj2 instanceof Boolean))) {
      return new Boolean(obj1.equals(obj2));
    }
    // Persistent objects are equal when their long object ids match, regardless of object
    // identity. A persistent object never equals a non-persistent value.
    if (((obj1 instanceof PersistenceCapable)) && ((obj2 instanceof PersistenceCapable)))
    {
      PersistenceCapable pc1 = (PersistenceCapable)obj1;
      PersistenceCapable pc2 = (PersistenceCapable)obj2;
      return new Boolean(ObjectIds.getLongId(pc1) == ObjectIds.getLongId(pc2));
    }
    if (((obj1 instanceof PersistenceCapable)) || ((obj2 instanceof PersistenceCapable))) {
      return Boolean.FALSE;
    }
    return new Boolean(obj1.equals(obj2));
  }
  
  /**
   * The field is read by the index held in the expression's field metadata. Any exception during
   * the read gives null rather than UNDEFINED, so later operators treat it as a null field value.
   */
  public Object visit(FieldAccessExpression expr)
  {
    Object target = expr.getTarget().visit(this);
    if ((target == null) || (target == UNDEFINED)) {
      return UNDEFINED;
    }
    try
    {
      return new FieldAccess().getField(this.pm, target, ((FieldMetaData)expr.getMetadata()).getFieldIndex());
    }
    catch (Exception ex) {}
    return null;
  }
  
  /**
   * Root of the evaluation. UNDEFINED at the top becomes FALSE, so a candidate whose filter cannot
   * be decided does not match. All other values are returned as they are.
   */
  public Object visit(FilterTree expr)
  {
    Object obj = expr.getFilter().visit(this);
    if (obj == UNDEFINED) {
      return Boolean.FALSE;
    }
    return obj;
  }
  
  public Object visit(FloatLiteralExpression expr)
  {
    return expr.getObject();
  }
  
  /**
   * A null operand makes ordering comparisons UNDEFINED. Numbers and chars are promoted before
   * compareTo, so 'b' >= 98 compares Integer 98 with Integer 98 and gives TRUE. Other types, such
   * as String or Date, go straight to compareTo.
   */
  public Object visit(GreaterThanEqualExpression expr)
  {
    Object obj1 = expr.getLeftExpression().visit(this);
    if ((obj1 == UNDEFINED) || (obj1 == null)) {
      return UNDEFINED;
    }
    Object obj2 = expr.getRightExpression().visit(this);
    if ((obj2 == UNDEFINED) || (obj2 == null)) {
      return UNDEFINED;
    }
    if ((((obj1 instanceof Number)) || ((obj1 instanceof Character))) && (
      ((obj2 instanceof Number)) || ((obj2 instanceof Character))))
    {
      Object[] objs = promotionBinary(obj1, obj2);
      obj1 = objs[0];
      obj2 = objs[1];
    }
    return new Boolean(compareTo(obj1, obj2) >= 0);
  }
  
  /**
   * Same rules as >=, but true only when compareTo is positive.
   */
  public Object visit(GreaterThanExpression expr)
  {
    Object obj1 = expr.getLeftExpression().visit(this);
    if ((obj1 == UNDEFINED) || (obj1 == null)) {
      return UNDEFINED;
    }
    Object obj2 = expr.getRightExpression().visit(this);
    if ((obj2 == UNDEFINED) || (obj2 == null)) {
      return UNDEFINED;
    }
    if ((((obj1 instanceof Number)) || ((obj1 instanceof Character))) && (
      ((obj2 instanceof Number)) || ((obj2 instanceof Character))))
    {
      Object[] objs = promotionBinary(obj1, obj2);
      obj1 = objs[0];
      obj2 = objs[1];
    }
    return new Boolean(compareTo(obj1, obj2) > 0);
  }
  
  public Object visit(IntegerLiteralExpression expr)
  {
    return expr.getObject();
  }
  
  /**
   * A null collection counts as empty and gives TRUE. Any other non-UNDEFINED value is cast to
   * Collection.
   */
  public Object visit(IsEmptyMethodCallExpression expr)
  {
    Object obj = expr.getTarget().visit(this);
    if (obj == UNDEFINED) {
      return UNDEFINED;
    }
    if (obj == null) {
      return Boolean.TRUE;
    }
    return new Boolean(((Collection)obj).isEmpty());
  }
  
  /**
   * Same rules as >=, but true when compareTo is zero or negative.
   */
  public Object visit(LessThanEqualExpression expr)
  {
    Object obj1 = expr.getLeftExpression().visit(this);
    if ((obj1 == UNDEFINED) || (obj1 == null)) {
      return UNDEFINED;
    }
    Object obj2 = expr.getRightExpression().visit(this);
    if ((obj2 == UNDEFINED) || (obj2 == null)) {
      return UNDEFINED;
    }
    if ((((obj1 instanceof Number)) || ((obj1 instanceof Character))) && (
      ((obj2 instanceof Number)) || ((obj2 instanceof Character))))
    {
      Object[] objs = promotionBinary(obj1, obj2);
      obj1 = objs[0];
      obj2 = objs[1];
    }
    int cmp = compareTo(obj1, obj2);
    return new Boolean(cmp <= 0);
  }
  
  /**
   * Same rules as >=, but true only when compareTo is negative.
   */
  public Object visit(LessThanExpression expr)
  {
    Object obj1 = expr.getLeftExpression().visit(this);
    if ((obj1 == UNDEFINED) || (obj1 == null)) {
      return UNDEFINED;
    }
    Object obj2 = expr.getRightExpression().visit(this);
    if ((obj2 == UNDEFINED) || (obj2 == null)) {
      return UNDEFINED;
    }
    if ((((obj1 instanceof Number)) || ((obj1 instanceof Character))) && (
      ((obj2 instanceof Number)) || ((obj2 instanceof Character))))
    {
      Object[] objs = promotionBinary(obj1, obj2);
      obj1 = objs[0];
      obj2 = objs[1];
    }
    return new Boolean(compareTo(obj1, obj2) < 0);
  }
  
  public Object visit(LongLiteralExpression expr)
  {
    return expr.getObject();
  }
  
  /**
   * The result class comes from the expression's static type, not from the promoted operands.
   * Example: Integer 5 - Double 1.5 with type DOUBLE gives Double 3.5. Int and long results wrap
   * on overflow under Java arithmetic.
   */
  public Object visit(MinusExpression expr)
  {
    Object obj1 = expr.getLeftExpression().visit(this);
    if ((obj1 == UNDEFINED) || (obj1 == null)) {
      return UNDEFINED;
    }
    Object obj2 = expr.getRightExpression().visit(this);
    if ((obj2 == UNDEFINED) || (obj2 == null)) {
      return UNDEFINED;
    }
    Object[] objs = promotionBinary(obj1, obj2);
    obj1 = objs[0];
    obj2 = objs[1];
    if (expr.getType().isAssignable(Type.BIG_DECIMAL)) {
      return ((BigDecimal)obj1).subtract((BigDecimal)obj2);
    }
    if (expr.getType().isAssignable(Type.BIG_INTEGER)) {
      return ((BigInteger)obj1).subtract((BigInteger)obj2);
    }
    if (expr.getType().isAssignable(Type.DOUBLE)) {
      return new Double(((Number)obj1).doubleValue() - ((Number)obj2).doubleValue());
    }
    if (expr.getType().isAssignable(Type.FLOAT)) {
      return new Float(((Number)obj1).floatValue() - ((Number)obj2).floatValue());
    }
    if (expr.getType().isAssignable(Type.LONG)) {
      return new Long(((Number)obj1).longValue() - ((Number)obj2).longValue());
    }
    return new Integer(((Number)obj1).intValue() - ((Number)obj2).intValue());
  }
  
  /**
   * BigInteger.mod always returns a non-negative value and throws ArithmeticException for a
   * modulus of zero or below, which becomes UNDEFINED. The primitive % and BigDecimal.remainder
   * take the dividend's sign instead. So -7 mod 3 gives 2 on the BigInteger path but Integer -1 on
   * the int path.
   */
  public Object visit(ModExpression expr)
  {
    Object obj1 = expr.getLeftExpression().visit(this);
    if ((obj1 == UNDEFINED) || (obj1 == null)) {
      return UNDEFINED;
    }
    Object obj2 = expr.getRightExpression().visit(this);
    if ((obj2 == UNDEFINED) || (obj2 == null)) {
      return UNDEFINED;
    }
    try
    {
      Object[] objs = promotionBinary(obj1, obj2);
      obj1 = objs[0];
      obj2 = objs[1];
      if (expr.getType().isAssignable(Type.BIG_DECIMAL)) {
        return ((BigDecimal)obj1).remainder((BigDecimal)obj2);
      }
      if (expr.getType().isAssignable(Type.BIG_INTEGER)) {
        return ((BigInteger)obj1).mod((BigInteger)obj2);
      }
      if (expr.getType().isAssignable(Type.DOUBLE)) {
        return new Double(((Number)obj1).doubleValue() % ((Number)obj2).doubleValue());
      }
      if (expr.getType().isAssignable(Type.FLOAT)) {
        return new Float(((Number)obj1).floatValue() % ((Number)obj2).floatValue());
      }
      if (expr.getType().isAssignable(Type.LONG)) {
        return new Long(((Number)obj1).longValue() % ((Number)obj2).longValue());
      }
      return new Integer(((Number)obj1).intValue() % ((Number)obj2).intValue());
    }
    catch (ArithmeticException ex) {}
    return UNDEFINED;
  }
  
  /**
   * Mirror of the equality handler with every outcome negated. Two nulls give FALSE, and a single
   * null or a persistent against a non-persistent value gives TRUE.
   */
  public Object visit(NotEqualsExpression expr)
  {
    Object obj1 = expr.getLeftExpression().visit(this);
    if (obj1 == UNDEFINED) {
      return UNDEFINED;
    }
    Object obj2 = expr.getRightExpression().visit(this);
    if (obj2 == UNDEFINED) {
      return UNDEFINED;
    }
    if ((obj1 == null) && (obj2 == null)) {
      return Boolean.FALSE;
    }
    if ((obj1 == null) || (obj2 == null)) {
      return Boolean.TRUE;
    }
    if ((((obj1 instanceof Number)) || ((obj1 instanceof Character))) && (
      ((obj2 instanceof Number)) || ((obj2 instanceof Character))))
    {
      Object[] objs = promotionBinary(obj1, obj2);
      obj1 = objs[0];
      obj2 = objs[1];
      return new Boolean(!obj1.equals(obj2));
    }
    if (((obj1 instanceof String)) && ((obj2 instanceof String))) {
      return new Boolean(!obj1.equals(obj2));
    }
    if (((obj1 instanceof Date)) && ((obj2 instanceof Date))) {
      return new Boolean(!obj1.equals(obj2));
    }
    if (((obj1 instanceof Boolean)) && ((obj2 instanceof Boolean))) {
      return new Boolean(!obj1.equals(obj2));
    }
    if (((obj1 instanceof PersistenceCapable)) && ((obj2 instanceof PersistenceCapable)))
    {
      PersistenceCapable pc1 = (PersistenceCapable)obj1;
      PersistenceCapable pc2 = (PersistenceCapable)obj2;
      return new Boolean(ObjectIds.getLongId(pc1) != ObjectIds.getLongId(pc2));
    }
    if (((obj1 instanceof PersistenceCapable)) || ((obj2 instanceof PersistenceCapable))) {
      return Boolean.TRUE;
    }
    return new Boolean(!obj1.equals(obj2));
  }
  
  /**
   * The operand is cast to Boolean; null or UNDEFINED gives UNDEFINED.
   */
  public Object visit(NotExpression expr)
  {
    Object obj = expr.getExpression().visit(this);
    if ((obj == null) || (obj == UNDEFINED)) {
      return UNDEFINED;
    }
    return ((Boolean)obj).booleanValue() ? Boolean.FALSE : Boolean.TRUE;
  }
  
  public Object visit(NullLiteralExpression expr)
  {
    return null;
  }
  
  /**
   * Single | serves as both logical and bitwise or. A contains call on the left returns its result
   * at once, as in the & handler. A true side wins over null or UNDEFINED, and two falses give
   * FALSE. Otherwise the operands are integers and are or-ed after promotion. Example: Integer 5 |
   * Integer 2 gives Integer 7.
   */
  public Object visit(OrExpression expr)
  {
    Object obj1 = expr.getLeftExpression().visit(this);
    if ((expr.getLeftExpression() instanceof ContainsMethodCallExpression)) {
      return obj1;
    }
    if (((obj1 instanceof Boolean)) && (((Boolean)obj1).booleanValue())) {
      return Boolean.TRUE;
    }
    Object obj2 = expr.getRightExpression().visit(this);
    if (((obj2 instanceof Boolean)) && (((Boolean)obj2).booleanValue())) {
      return Boolean.TRUE;
    }
    if ((obj1 == null) || (obj1 == UNDEFINED) || (obj2 == null) || (obj2 == UNDEFINED)) {
      return UNDEFINED;
    }
    if (((obj2 instanceof Boolean)) && (!((Boolean)obj2).booleanValue()) && 
      ((obj1 instanceof Boolean)) && (!((Boolean)obj1).booleanValue())) {
      return Boolean.FALSE;
    }
    Object[] objs = promotionBinary(obj1, obj2);
    obj1 = objs[0];
    obj2 = objs[1];
    if (expr.getType().isAssignable(Type.BIG_INTEGER)) {
      return ((BigInteger)obj1).or((BigInteger)obj2);
    }
    if (expr.getType().isAssignable(Type.LONG)) {
      return new Long(((Number)obj1).longValue() | ((Number)obj2).longValue());
    }
    return new Integer(((Number)obj1).intValue() | ((Number)obj2).intValue());
  }
  
  /**
   * Reads the parameter value bound under this name in the collection supplied through
   * setParameter.
   */
  public Object visit(ParameterAccessExpression expr)
  {
    return this.params.get(expr.getName()).getValue();
  }
  
  /**
   * A null or UNDEFINED operand gives UNDEFINED, for string concatenation too. With a String
   * expression type, both operands are joined by toString without promotion, so "a" + 1 gives
   * "a1". Otherwise numeric addition follows the same type selection as subtraction.
   */
  public Object visit(PlusExpression expr)
  {
    Object obj1 = expr.getLeftExpression().visit(this);
    if ((obj1 == UNDEFINED) || (obj1 == null)) {
      return UNDEFINED;
    }
    Object obj2 = expr.getRightExpression().visit(this);
    if ((obj2 == UNDEFINED) || (obj2 == null)) {
      return UNDEFINED;
    }
    if (expr.getType().isAssignable(Type.STRING)) {
      return new StringBuffer(String.valueOf(obj1.toString())).append(obj2.toString()).toString();
    }
    Object[] objs = promotionBinary(obj1, obj2);
    obj1 = objs[0];
    obj2 = objs[1];
    if (expr.getType().isAssignable(Type.BIG_DECIMAL)) {
      return ((BigDecimal)obj1).add((BigDecimal)obj2);
    }
    if (expr.getType().isAssignable(Type.BIG_INTEGER)) {
      return ((BigInteger)obj1).add((BigInteger)obj2);
    }
    if (expr.getType().isAssignable(Type.DOUBLE)) {
      return new Double(((Number)obj1).doubleValue() + ((Number)obj2).doubleValue());
    }
    if (expr.getType().isAssignable(Type.FLOAT)) {
      return new Float(((Number)obj1).floatValue() + ((Number)obj2).floatValue());
    }
    if (expr.getType().isAssignable(Type.LONG)) {
      return new Long(((Number)obj1).longValue() + ((Number)obj2).longValue());
    }
    return new Integer(((Number)obj1).intValue() + ((Number)obj2).intValue());
  }
  
  public Object visit(StartsWithMethodCallExpression expr)
  {
    Object obj1 = expr.getTarget().visit(this);
    if ((obj1 == UNDEFINED) || (obj1 == null)) {
      return UNDEFINED;
    }
    Object obj2 = expr.getArguments()[0].visit(this);
    if ((obj2 == UNDEFINED) || (obj2 == null)) {
      return UNDEFINED;
    }
    return new Boolean(((String)obj1).startsWith((String)obj2));
  }
  
  public Object visit(StringLiteralExpression expr)
  {
    return expr.getObject();
  }
  
  public Object visit(SuperExpression expr)
  {
    return this.obj;
  }
  
  public Object visit(ThisExpression expr)
  {
    return this.obj;
  }
  
  /**
   * Same promotion and result-type selection as subtraction. Example: Long 4 * Integer 3 with type
   * LONG gives Long 12.
   */
  public Object visit(TimesExpression expr)
  {
    Object obj1 = expr.getLeftExpression().visit(this);
    if ((obj1 == UNDEFINED) || (obj1 == null)) {
      return UNDEFINED;
    }
    Object obj2 = expr.getRightExpression().visit(this);
    if ((obj2 == UNDEFINED) || (obj2 == null)) {
      return UNDEFINED;
    }
    Object[] objs = promotionBinary(obj1, obj2);
    obj1 = objs[0];
    obj2 = objs[1];
    if (expr.getType().isAssignable(Type.BIG_DECIMAL)) {
      return ((BigDecimal)obj1).multiply((BigDecimal)obj2);
    }
    if (expr.getType().isAssignable(Type.BIG_INTEGER)) {
      return ((BigInteger)obj1).multiply((BigInteger)obj2);
    }
    if (expr.getType().isAssignable(Type.DOUBLE)) {
      return new Double(((Number)obj1).doubleValue() * ((Number)obj2).doubleValue());
    }
    if (expr.getType().isAssignable(Type.FLOAT)) {
      return new Float(((Number)obj1).floatValue() * ((Number)obj2).floatValue());
    }
    if (expr.getType().isAssignable(Type.LONG)) {
      return new Long(((Number)obj1).longValue() * ((Number)obj2).longValue());
    }
    return new Integer(((Number)obj1).intValue() * ((Number)obj2).intValue());
  }
  
  /**
   * Negation in the class named by the expression type; Integer 5 gives Integer -5 and BigDecimal
   * 1.50 gives -1.50.
   */
  public Object visit(UnaryMinusExpression expr)
  {
    Object obj = expr.getExpression().visit(this);
    if ((obj == UNDEFINED) || (obj == null)) {
      return UNDEFINED;
    }
    if (expr.getType().isAssignable(Type.BIG_DECIMAL)) {
      return ((BigDecimal)obj).negate();
    }
    if (expr.getType().isAssignable(Type.BIG_INTEGER)) {
      return ((BigInteger)obj).negate();
    }
    if (expr.getType().isAssignable(Type.DOUBLE)) {
      return new Double(-((Number)obj).doubleValue());
    }
    if (expr.getType().isAssignable(Type.FLOAT)) {
      return new Float(-((Number)obj).floatValue());
    }
    if (expr.getType().isAssignable(Type.LONG)) {
      return new Long(-((Number)obj).longValue());
    }
    return new Integer(-((Number)obj).intValue());
  }
  
  /**
   * BigDecimal and BigInteger come back as the same object. Other numbers are rebuilt in the class
   * of the expression type, so a Short operand with int type becomes an Integer.
   */
  public Object visit(UnaryPlusExpression expr)
  {
    Object obj = expr.getExpression().visit(this);
    if ((obj == UNDEFINED) || (obj == null)) {
      return UNDEFINED;
    }
    if (expr.getType().isAssignable(Type.BIG_DECIMAL)) {
      return (BigDecimal)obj;
    }
    if (expr.getType().isAssignable(Type.BIG_INTEGER)) {
      return (BigInteger)obj;
    }
    if (expr.getType().isAssignable(Type.DOUBLE)) {
      return new Double(((Number)obj).doubleValue());
    }
    if (expr.getType().isAssignable(Type.FLOAT)) {
      return new Float(((Number)obj).floatValue());
    }
    if (expr.getType().isAssignable(Type.LONG)) {
      return new Long(((Number)obj).longValue());
    }
    return new Integer(((Number)obj).intValue());
  }
  
  /**
   * Returns the current binding. Inside a contains loop this is the element under test; after the
   * loop it is null.
   */
  public Object visit(VariableAccessExpression expr)
  {
    return this.vars.get(expr.getName()).getValue();
  }
  
  /**
   * Purely logical: both operands are cast to Boolean, and the result is TRUE only when exactly
   * one is true. Example: TRUE ^ FALSE gives TRUE.
   */
  public Object visit(XorExpression expr)
  {
    Object obj1 = expr.getLeftExpression().visit(this);
    if ((obj1 == UNDEFINED) || (obj1 == null)) {
      return UNDEFINED;
    }
    Object obj2 = expr.getRightExpression().visit(this);
    if ((obj2 == UNDEFINED) || (obj2 == null)) {
      return UNDEFINED;
    }
    return ((((Boolean)obj1).booleanValue()) && (!((Boolean)obj2).booleanValue())) || ((!((Boolean)obj1).booleanValue()) && (((Boolean)obj2).booleanValue())) ? Boolean.TRUE : Boolean.FALSE;
  }
  
  /**
   * Carries no data; the single shared instance is recognised by reference comparison with ==.
   */
  private static class Undefined
  {
    Undefined() {}
  }
}
