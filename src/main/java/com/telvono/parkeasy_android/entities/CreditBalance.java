/*
 * Holds a credit balance and, once setTransactionCost has run, the cost of the latest transaction
 * as an inner TransactionCost.
 */
package com.telvono.parkeasy_android.entities;

public class CreditBalance {

    /**
     * A non-static inner class, so creating one needs an enclosing CreditBalance, as
     * setTransactionCost provides.
     */
    public class TransactionCost{

        public TransactionCost(double creditChange) {
            this.creditChange = creditChange;
        }

        private double creditChange;

        public double value(){
            return creditChange;
        }

        public String toString(){
            return String.valueOf(creditChange);
        }
    }

    private double credit;
    private TransactionCost transactionCost;

    public CreditBalance(double credit) {
        this.credit = credit;
    }

    public double value(){
        return credit;
    }

    /**
     * The balance text is formatted to two decimals, so 7.5 prints as 7.50 in a locale that uses a
     * decimal point, while TransactionCost prints its raw double.
     */
    public String toString(){
        return String.format("%.2f", credit);
    }

    public TransactionCost getTransactionCost() {
        return transactionCost;
    }

    /**
     * Each call replaces the previous cost object.
     */
    public void setTransactionCost(double creditsConsumed) {
        this.transactionCost = new TransactionCost(creditsConsumed);
    }
}
