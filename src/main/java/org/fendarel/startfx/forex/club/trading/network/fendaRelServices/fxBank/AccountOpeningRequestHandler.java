package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.fxBank;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.app.BusProvider;
import org.fendarel.startfx.forex.club.trading.app.Constants;
import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.app.events.webApi.AccountCreationEvent;
import org.fendarel.startfx.forex.club.trading.data.TransportPreferences;
import org.fendarel.startfx.forex.club.trading.model.ErrorItem;

/**
 * Opens demo and real accounts through the bank's client service (FX_BANK_ACCOUNT_OPENING):
 * <ul>
 * <li>POST {base}/demo: the demo form, answered with {login, password, accountNumber};</li>
 * <li>POST {base}/register: a new client, answered with {clientId};</li>
 * <li>POST {base}/{clientId}/accounts: a real account for it, answered with {login, password}.</li>
 * </ul>
 * The body keys are the form's field names, and a 400 answer {"errors":[{"field", "message"}]}
 * names the fields at fault. Every answer is posted on the main thread: CreateAccountResult (for
 * demo accounts too), RegisterNewClientResult or Error.
 */
public class AccountOpeningRequestHandler extends SecuredJSONWebService {

    private static final String TAG = AccountOpeningRequestHandler.class.getSimpleName();

    private final Context mContext;
    private final Gson mGson = new Gson();

    public AccountOpeningRequestHandler(Context context) {
        super(TransportPreferences.get(context).getAddress(TransportPreferences.ServerType.FX_BANK_ACCOUNT_OPENING),
                Constants.FX_BANK_LOGIN, Constants.FX_BANK_PASS);
        // The application context is kept because the request tasks can outlive the caller, and
        // toError still needs it for strings.
        mContext = context.getApplicationContext();
    }

    /**
     * Otto calls this on the main thread. The body is built here and only read by the task.
     */
    @Subscribe
    public void onCreateDemoAccount(final AccountCreationEvent.In.CreateDemoAccount request) {
        final JsonObject body = new JsonObject();
        body.addProperty("email", request.mEmail);
        body.addProperty("firstName", request.mFirstName);
        body.addProperty("lastName", request.mLastName);
        body.addProperty("phone", request.mPhone);
        // A missing country gives a null value rather than a NullPointerException on
        // request.mCountry.name.
        body.addProperty("countryiso3", request.mCountry != null ? request.mCountry.name : null);
        body.addProperty("regionid", request.mRegion);
        body.addProperty("city", request.mCity);
        body.addProperty("age", request.mAge);
        new RequestTask() {
            @Override
            protected Object request() throws Exception {
                final AccountAnswer answer = post("demo", body);
                return new AccountCreationEvent.Out.CreateAccountResult(answer.login, answer.password);
            }
        }.execute();
    }

    @Subscribe
    public void onRegisterNewClient(final AccountCreationEvent.In.RegisterNewClient request) {
        final JsonObject body = new JsonObject();
        body.addProperty("email", request.mEmail);
        body.addProperty("password", request.mPassword);
        body.addProperty("firstName", request.mFirstName);
        body.addProperty("lastName", request.mLastName);
        body.addProperty("phone", request.mPhone);
        body.addProperty("countryiso3", request.mCountry != null ? request.mCountry.name : null);
        body.addProperty("factRegionId", request.mRegion);
        body.addProperty("city", request.mCity);
        // A new formatter per call, because SimpleDateFormat is not thread-safe. Locale.US keeps
        // the year-month-day digits ASCII whatever the device locale.
        body.addProperty("birthDay", request.mBirthDate != null
                ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(request.mBirthDate) : null);
        body.addProperty("docNumber", request.mIdDocNumber);
        new RequestTask() {
            @Override
            protected Object request() throws Exception {
                final AccountAnswer answer = post("register", body);
                // post accepts any answer with a clientId, but also one with only login and
                // password. This is where such an answer is rejected for registration.
                if (answer.clientId == null) {
                    throw new IllegalStateException("no clientId in the answer");
                }
                return new AccountCreationEvent.Out.RegisterNewClientResult(answer.clientId);
            }
        }.execute();
    }

    @Subscribe
    public void onCreateRealAccount(final AccountCreationEvent.In.CreateRealAccount request) {
        new RequestTask() {
            @Override
            protected Object request() throws Exception {
                // The clientId is URL-encoded so that '/' or other reserved characters stay inside
                // one path segment. The body is an empty JSON object: the request carries no
                // fields.
                final AccountAnswer answer = post(URLEncoder.encode(request.ClientId, "UTF-8") + "/accounts",
                        new JsonObject());
                return new AccountCreationEvent.Out.CreateAccountResult(answer.login, answer.password);
            }
        }.execute();
    }

    /**
     * Blocking; throws when the answer is not 2xx or lacks the account's login and password (a
     * clientId answer has neither and is checked by its caller).
     */
    private AccountAnswer post(String method, JsonObject body) throws Exception {
        // Only 2xx bodies get here, because non-2xx throws HttpStatusException. An empty body
        // makes Gson return null, which the check below rejects.
        final AccountAnswer answer = mGson.fromJson(callJSONWebMethod(method, body.toString()), AccountAnswer.class);
        // The answer is accepted when it has a clientId, or both login and password. For example,
        // {"login":"x"} alone throws.
        if (answer == null || (answer.clientId == null && (answer.login == null || answer.password == null))) {
            throw new IllegalStateException("incomplete answer to " + method);
        }
        return answer;
    }

    /**
     * A 400 answer's field errors; any other failure becomes one error with no field name, which
     * the form shows as a message.
     */
    private AccountCreationEvent.Out.Error toError(Exception e) {
        // Only a 400 is read as field errors. Other statuses, and a 400 whose body gives no
        // errors, fall through to one general message.
        if (e instanceof HttpStatusException && ((HttpStatusException) e).getStatusCode() == 400) {
            try {
                final ErrorsAnswer answer = mGson.fromJson(((HttpStatusException) e).getBody(), ErrorsAnswer.class);
                // An empty errors array also falls through, so the form never receives an Error
                // with no items.
                if (answer != null && answer.errors != null && answer.errors.length > 0) {
                    final ErrorItem[] items = new ErrorItem[answer.errors.length];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = new ErrorItem(answer.errors[i].field, answer.errors[i].message);
                    }
                    return new AccountCreationEvent.Out.Error(items);
                }
            } catch (RuntimeException parseFailure) {
                FLog.w(TAG, "Unreadable error answer", parseFailure);
            }
        }
        // An HTTP failure shows the status code in the server message, for example 500. Everything
        // else, including an incomplete answer, shows the connection message.
        final String message = e instanceof HttpStatusException
                ? mContext.getString(R.string.account_opening_error_server, ((HttpStatusException) e).getStatusCode())
                : mContext.getString(R.string.account_opening_error_connection);
        return new AccountCreationEvent.Out.Error(new ErrorItem[]{new ErrorItem(null, message)});
    }

    /**
     * Runs one request off the main thread and posts the event it gives, or its error, on the
     * main thread.
     */
    private abstract class RequestTask extends AsyncTask<Object, Object, Object> {

        /**
         * Off the main thread: calls the server and returns the event to post.
         */
        protected abstract Object request() throws Exception;

        /**
         * Every exception is turned into an Error here, so onPostExecute always gets a non-null
         * event.
         */
        @Override
        protected Object doInBackground(Object... params) {
            try {
                return request();
            } catch (Exception e) {
                FLog.w(TAG, "Account opening request failed", e);
                return toError(e);
            }
        }

        @Override
        protected void onPostExecute(Object event) {
            // onPostExecute runs on the main thread, as the bus requires.
            BusProvider.getInstance().post(event);
        }
    }

    /**
     * The successful answers: {login, password, accountNumber} or {clientId}.
     */
    private static class AccountAnswer {
        /**
         * Gson fills these by field name. A name the answer does not have stays null.
         */
        String login;
        String password;
        String accountNumber;
        String clientId;
    }

    private static class ErrorsAnswer {
        FieldError[] errors;
    }

    private static class FieldError {
        String field;
        String message;
    }
}
