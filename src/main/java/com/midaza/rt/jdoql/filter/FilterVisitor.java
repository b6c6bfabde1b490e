/*
 * Declares one overload per node class, each returning an Object whose meaning the implementation
 * decides. Java chooses an overload from the argument's static type, so each node's visit method
 * passes this typed as its own class and so selects the matching method here. A class that does
 * not override visit reaches the overload of its nearest overriding ancestor, which falls back to
 * visit(FilterTreeNode) at the top.
 */
package com.midaza.rt.jdoql.filter;

/**
 * Visitor based upon our needs. The visit methods are called when traversing the parse tree.
 */

public interface FilterVisitor {

   public abstract Object visit(AndExpression exp);

   public abstract Object visit(BinaryExpression exp);

   public abstract Object visit(BitwiseNotExpression exp);

   public abstract Object visit(BooleanLiteralExpression exp);

   public abstract Object visit(CastExpression exp);

   public abstract Object visit(CharacterLiteralExpression exp);

   public abstract Object visit(ClassAccessExpression exp);

   public abstract Object visit(ClassFieldAccessExpression exp);

   public abstract Object visit(ConditionalAndExpression exp);

   public abstract Object visit(ConditionalOrExpression exp);

   public abstract Object visit(ContainsMethodCallExpression exp);

   public abstract Object visit(DivExpression exp);

   public abstract Object visit(DoubleLiteralExpression exp);

   public abstract Object visit(EndsWithMethodCallExpression exp);

   public abstract Object visit(EqualsExpression exp);

   /**
    * Reached from Expression.visit by any expression subclass that does not override visit.
    */
   public abstract Object visit(Expression exp);

   public abstract Object visit(FieldAccessExpression exp);

   /**
    * Reached from FilterTree.visit, the root of a parsed filter.
    */
   public abstract Object visit(FilterTree filter);

   /**
    * Reached from FilterTreeNode.visit, the most general fallback.
    */
   public abstract Object visit(FilterTreeNode node);

   public abstract Object visit(FloatLiteralExpression exp);

   public abstract Object visit(GreaterThanEqualExpression exp);

   public abstract Object visit(GreaterThanExpression exp);

   /**
    * Reached for a plain IdentifierExpression; FieldAccessExpression and ParameterAccessExpression
    * each have their own overload.
    */
   public abstract Object visit(IdentifierExpression exp);

   public abstract Object visit(IntegerLiteralExpression exp);

   public abstract Object visit(IsEmptyMethodCallExpression exp);

   public abstract Object visit(LessThanEqualExpression exp);

   public abstract Object visit(LessThanExpression exp);

   /**
    * Reached from LiteralExpression.visit when a literal subclass does not override visit.
    */
   public abstract Object visit(LiteralExpression exp);

   public abstract Object visit(LongLiteralExpression exp);

   /**
    * Reached for a plain MethodCallExpression; the endsWith, startsWith and isEmpty subclasses
    * each have their own overload.
    */
   public abstract Object visit(MethodCallExpression exp);

   public abstract Object visit(MinusExpression exp);

   public abstract Object visit(ModExpression exp);

   public abstract Object visit(NotEqualsExpression exp);

   public abstract Object visit(NotExpression exp);

   public abstract Object visit(NullLiteralExpression exp);

   public abstract Object visit(OrExpression exp);

   public abstract Object visit(ParameterAccessExpression exp);

   public abstract Object visit(PlusExpression exp);

   public abstract Object visit(StartsWithMethodCallExpression exp);

   public abstract Object visit(StringLiteralExpression exp);

   public abstract Object visit(SuperExpression exp);

   public abstract Object visit(ThisExpression exp);

   public abstract Object visit(TimesExpression exp);

   public abstract Object visit(UnaryMinusExpression exp);

   public abstract Object visit(UnaryPlusExpression exp);

   public abstract Object visit(VariableAccessExpression exp);

   public abstract Object visit(XorExpression exp);
}
