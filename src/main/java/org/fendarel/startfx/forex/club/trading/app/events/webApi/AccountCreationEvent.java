/*
 * Immutable message classes for account setup. In holds the requests: a real account for a client
 * id, a demo account, registration of a new client, and an email availability check. Out holds the
 * replies: an error list, login and password, a demo login with account number, a new client id,
 * and a busy flag. Each message takes all its values in its constructor and exposes them as public
 * final fields.
 */
package org.fendarel.startfx.forex.club.trading.app.events.webApi;

import java.util.Date;

import org.fendarel.startfx.forex.club.trading.model.ErrorItem;
import org.fendarel.startfx.forex.club.trading.model.Locations;

public class AccountCreationEvent {

  /**
   * Private, like the constructors of In and Out, so code elsewhere can create only the nested
   * message types, never the grouping classes.
   */
  private AccountCreationEvent(){
  }

  public static class In {
    private In() { }

    public static class CreateRealAccount {
      public final String ClientId;

      public CreateRealAccount(String clientId) {
        ClientId = clientId;
      }
    }

    public static class CreateDemoAccount {
      public final Locations.Country mCountry;
      public final int mRegion;
      public final String mPhone;
      public final String mLastName;
      public final String mFirstName;
      public final String mEmail;
      public final String mCity;
      /**
       * Age is kept as free text here, whereas RegisterNewClient carries a Date of birth.
       */
      public final String mAge;

      /**
       * The parameter order differs from the field order: email comes first and age last. Most
       * parameters are Strings, so two swapped arguments still compile.
       */
      public CreateDemoAccount(String email, String firstName, String lastName, String phone,
          Locations.Country country, int region, String city, String age) {
        mAge = age;
        mEmail = email;
        mFirstName = firstName;
        mLastName = lastName;
        mPhone = phone;
        mCountry = country;
        mRegion = region;
        mCity = city;
      }

    }

    public static class RegisterNewClient {
      public final String mEmail;
      public final String mPassword;
      public final String mFirstName;
      public final String mLastName;
      public final String mPhone;
      public final Locations.Country mCountry;
      public final int mRegion;
      public final String mCity;
      public final Date mBirthDate;
      public final String mIdDocNumber;

      /**
       * Ten positional parameters, seven of them Strings, in the order email, password, first
       * name, last name, phone, country, region, city, birth date, document number; the compiler
       * does not catch two swapped String arguments.
       */
      public RegisterNewClient(String email, String password, String firstName, String lastName,
          String phone, Locations.Country country, int region, String city, Date birthDate,
          String idDocNumber) {
        mEmail = email;
        mPassword = password;
        mFirstName = firstName;
        mLastName = lastName;
        mPhone = phone;
        mCountry = country;
        mRegion = region;
        mCity = city;
        mBirthDate = birthDate;
        mIdDocNumber = idDocNumber;
      }
    }


    public static class CheckIsEmailBusy {
      public final String mTraderEmail;

      public CheckIsEmailBusy(String traderEmail) {
        mTraderEmail = traderEmail;
      }
    }

  }

  public static class Out {
    private Out() { }

    public static class Error {
      /**
       * The array is stored as passed, so a later change to it by the caller shows through this
       * field.
       */
      public final ErrorItem[] Errors;

      public Error(ErrorItem[] errors) {
        Errors = errors;
      }
    }

    public static class CreateAccountResult {
      public final String mLogin;
      public final String mPassword;

      public CreateAccountResult(String login, String password) {
        mLogin = login;
        mPassword = password;
      }
    }

    public static class CreateDemoAccountResult {
      public final String mLogin;
      public final String mPassword;
      public final String mAccountNumber;

      public CreateDemoAccountResult(String login, String password, String accountNumber) {
        mLogin = login;
        mPassword = password;
        mAccountNumber = accountNumber;
      }
    }

    public static class RegisterNewClientResult {
      public final String mClientId;

      public RegisterNewClientResult(String clientId) {
        mClientId = clientId;
      }
    }

    public static class EmailCheckResult {
      public final boolean mIsBusy;

      public EmailCheckResult(boolean isBusy) {
        mIsBusy = isBusy;
      }
    }

  }

}
