package com.midaza.rt.jdoql.filter;

/**
 * The default implementation of a FilterVisitor interface.
 * 
 */
public class DefaultFilterVisitor implements FilterVisitor
{
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(FilterTree expression)
    {
        // A whole tree is handled like any other node, so traversal starts at its children.
        return visit((FilterTreeNode) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(FilterTreeNode expression)
    {
        // This is the end of every forwarding chain. It visits each child with this visitor,
        // ignores the children's results and returns null.
        FilterTreeNode[]   nodes = expression.getChildren();
        
        // A node without children may report null, which is treated as having no children.
        if (nodes != null)
        {
            for (int n = 0; n < nodes.length; n++)
            {
                nodes[n].visit(this);
            }
        }
        return null;
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(AndExpression expression)
    {
        // Each specific method casts its argument to the next more general type, so overload
        // resolution calls the next level up. For example: AndExpression, then BinaryExpression,
        // then Expression, then FilterTreeNode. Without the cast the call would select this same
        // method and recurse forever.
        return visit((BinaryExpression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(BinaryExpression expression)
    {
        // Every binary operator passes through here. Overriding this one method covers all of
        // them.
        return visit((Expression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(BitwiseNotExpression expression)
    {
        // Goes to the protected visit(UnaryExpression), which NotExpression and the unary signs
        // also reach.
        return visit((UnaryExpression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(BooleanLiteralExpression expression)
    {
        // All literal kinds meet at visit(LiteralExpression) before reaching visit(Expression).
        return visit((LiteralExpression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(CastExpression expression)
    {
        // Goes straight to visit(Expression), even though CastExpression extends
        // IdentifierExpression. Overriding the identifier level does not cover casts.
        return visit((Expression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(CharacterLiteralExpression expression)
    {
        return visit((LiteralExpression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(ClassAccessExpression expression)
    {
        return visit((IdentifierExpression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(ClassFieldAccessExpression expression)
    {
        // Goes through visit(FieldAccessExpression) and then visit(IdentifierExpression).
        return visit((FieldAccessExpression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(ConditionalAndExpression expression)
    {
        return visit((BinaryExpression) expression);
    }

    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(ConditionalOrExpression expression)
    {
        return visit((BinaryExpression) expression);
    }
    	
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(ContainsMethodCallExpression expression)
    {
        // All method-call kinds meet at visit(MethodCallExpression).
        return visit((MethodCallExpression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(DivExpression expression)
    {
        return visit((BinaryExpression) expression);
    }

    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(DoubleLiteralExpression expression)
    {
        // The number literals pass through the protected visit(NumberLiteralExpression) before
        // reaching the literal level.
        return visit((NumberLiteralExpression) expression);
    } 
        
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(EndsWithMethodCallExpression expression)
    {
        return visit((MethodCallExpression) expression);
    }    
    	
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(EqualsExpression expression)
    {
        return visit((BinaryExpression) expression);
    } 
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(Expression expression)
    {
        // Every chain ends here before the generic walk over the children.
        return visit((FilterTreeNode) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(FieldAccessExpression expression)
    {
        // Plain field access and class field access both meet here on their way to the identifier
        // level.
        return visit((IdentifierExpression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(FloatLiteralExpression expression)
    {
        return visit((NumberLiteralExpression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(GreaterThanEqualExpression expression)
    {
        return visit((BinaryExpression) expression);
    }

    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(GreaterThanExpression expression)
    {
        return visit((BinaryExpression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(IdentifierExpression expression)
    {
        return visit((Expression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(IntegerLiteralExpression expression)
    {
        return visit((NumberLiteralExpression) expression);
    } 
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(IsEmptyMethodCallExpression expression)
    {
        return visit((MethodCallExpression) expression);
    } 
    	   
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(LessThanEqualExpression expression)
    {
        return visit((BinaryExpression) expression);
    }

    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(LessThanExpression expression)
    {
        return visit((BinaryExpression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(LiteralExpression expression)
    {
        return visit((Expression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(LongLiteralExpression expression)
    {
        return visit((NumberLiteralExpression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(MethodCallExpression expression)
    {
        return visit((Expression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(MinusExpression expression)
    {
        return visit((BinaryExpression) expression);
    }

    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(ModExpression expression)
    {
        return visit((BinaryExpression) expression);
    }

    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(NotEqualsExpression expression)
    {
        return visit((BinaryExpression) expression);
    }    
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(NotExpression expression)
    {
        return visit((UnaryExpression) expression);
    }        
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(NullLiteralExpression expression)
    {
        // Goes straight to visit(Expression), not to visit(LiteralExpression). Overriding the
        // literal level does not cover null.
        return visit((Expression) expression);
    }   
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    protected Object visit(NumberLiteralExpression expression)
    {
        // Protected, so only subclasses can intercept all number literals here at once.
        return visit((LiteralExpression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(OrExpression expression)
    {
        return visit((BinaryExpression) expression);
    }  
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(ParameterAccessExpression expression)
    {
        return visit((IdentifierExpression) expression);
    }      
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(PlusExpression expression)
    {
        return visit((BinaryExpression) expression);
    } 
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(StartsWithMethodCallExpression expression)
    {
        return visit((MethodCallExpression) expression);
    }     
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(StringLiteralExpression expression)
    {
        return visit((LiteralExpression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(SuperExpression expression)
    {
        // super and this skip any intermediate level and go directly to visit(Expression).
        return visit((Expression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(ThisExpression expression)
    {
        return visit((Expression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(TimesExpression expression)
    {
        return visit((BinaryExpression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    protected Object visit(UnaryExpression expression)
    {
        // Protected. It gathers NotExpression, BitwiseNotExpression and the unary signs before the
        // expression level.
        return visit((Expression) expression);
    }
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(UnaryMinusExpression expression)
    {
        return visit((UnaryExpression) expression);
    }

    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(UnaryPlusExpression expression)
    {
        return visit((UnaryExpression) expression);
    }    
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(VariableAccessExpression expression)
    {
        return visit((IdentifierExpression) expression);
    }    
    
    /**
     * @param expression The expression to evaluate.
     * @return The visitor's return value.
     */
    public Object visit(XorExpression expression)
    {
        return visit((BinaryExpression) expression);
    }         
}
