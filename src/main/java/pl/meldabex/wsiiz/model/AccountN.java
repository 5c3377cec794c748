/*
 * Serializable holder pairing an account name with an account number in two public, mutable
 * fields.
 */
package pl.meldabex.wsiiz.model;

import java.io.Serializable;

public class AccountN implements Serializable  {
    private static final long serialVersionUID = 1L;
    public String AccountName;
    public String AccountNumber;

    /**
     * Package-private, so code outside this package must use the no-argument constructor and
     * assign both fields directly.
     */
    AccountN(String AccountName, String AccountNumber) {
        this.AccountName = AccountName;
        this.AccountNumber = AccountNumber;
    }

    public AccountN(){

    }
}
