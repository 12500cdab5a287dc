package com.daldatix.def;

import java.util.ArrayList;
import java.util.List;

/**
  * @brief Expression
  
  * This class consists expressions as a combination of operands and operators with support of priorities of operators
 */
class ExpressionOperand extends Operand {
    /**
     * Expression built in alternation operand, operator, operand, ...; the two add methods enforce
     * that order.
     */
    private List<Operand> operands = new ArrayList<Operand>();
    private List<Operator> operators = new ArrayList<Operator>();

    /**
      * @brief Checks operand and add it into the list of operands
      * @param operand given operand
      * @return true if the operand was added, false if an operator was expected instead
      * @see Operand
     */
    boolean addOperand(Operand operand) {
        // An operand is accepted only when counts are equal, that is, at the start or right after
        // an operator.
        if( operands.size()!=operators.size() )
            return false;
        
        operands.add( operand );
        return true;
    }

    /**
      * @brief Checks operator and add it into the list of operators
      * @param operator given operator
      * @return true if the operator was added, false if an operand was expected instead
      * @see Operator
     */
    boolean addOperator(Operator operator) {
        // An operator is accepted only right after an operand.
        if( operands.size()!=( operators.size()+1 ) )
            return false;
        
        operators.add( operator );
        return true;
    }

    /**
      * @brief Checks if expression is valid
      * @return Boolean value whether expression is valid or not
     */
    boolean isValid() {
        // Needs exactly one more operand than operators; an empty expression is invalid.
        return operands.size() == operators.size() + 1;

    }

    @Override
    int getValue() throws DefException {
        //consider priorities of operators
        List<Operand> tempOperands = new ArrayList<Operand>( operands );
        List<Operator> tempOperators = new ArrayList<Operator>( operators );
        //calculate in the order of priority, from 4 (relational) down to 1,
        //each level evaluated left to right
        for( int p=4; p>=1; p-- )
        {
            // Each operator at index i joins operands i and i+1. On reduction the index stays put,
            // since the list shrinks, and so same-priority operators go left to right. Example: 1
            // < 2 == 1 becomes 1 == 1 after level 4 and 1 after level 3.
            for( int i=0; i<tempOperators.size();)
            {
                Operator op = tempOperators.get( i );
                if( op.getPriority() == p )
                { //operation must be executed
                    Operand res = op.execute( tempOperands.get( i ), tempOperands.get( i + 1 ) );
                //remove operation and one of two operands
                    tempOperators.remove( i );
                    tempOperands.remove( i );
                //replace another operand with result
                    tempOperands.set( i, res );
                } else
                    i++;
            }
        }
        // Throws IndexOutOfBoundsException if no operands were added, so callers should check
        // isValid first.
        return tempOperands.get( 0 ).getValue();
    }
}
