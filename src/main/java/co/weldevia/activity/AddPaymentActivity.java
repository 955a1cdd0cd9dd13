package co.weldevia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import billing.CardTokenizer;
import co.weldevia.ErrorHandler;
import co.weldevia.R;
import co.weldevia.service.ServiceHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Takes a card's number, expiry and CVC, has the billing service turn them into a token and
 * registers that token. Returns RESULT_CARD_ADDED once the card is registered.
 */
public class AddPaymentActivity extends BaseActivity {
    /**
     * The result PaymentActivity reloads its list on.
     */
    public static final int RESULT_CARD_ADDED = 100;

    private EditText numberEditText, monthEditText, yearEditText, cvcEditText;

    public static Intent createIntent(Context context) {
        return new Intent(context, AddPaymentActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_payment);
        setSupportActionBar((Toolbar) findViewById(R.id.addPayment_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        numberEditText = (EditText) findViewById(R.id.addPayment_number);
        monthEditText = (EditText) findViewById(R.id.addPayment_month);
        yearEditText = (EditText) findViewById(R.id.addPayment_year);
        cvcEditText = (EditText) findViewById(R.id.addPayment_cvc);
        findViewById(R.id.addPayment_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCard();
            }
        });
    }

    /**
     * Each refused field gets an error and nothing is sent.
     */
    private void addCard() {
        String number = numberEditText.getText().toString().replace(" ", "");
        int month = parse(monthEditText);
        int year = parse(yearEditText);
        String cvc = cvcEditText.getText().toString();
        boolean valid = true;
        if (!CardTokenizer.isValidNumber(number)) {
            numberEditText.setError(getString(R.string.addPayment_invalidNumber));
            valid = false;
        }
        if (month < 1 || month > 12) {
            monthEditText.setError(getString(R.string.addPayment_invalidExpiry));
            valid = false;
        } else if (!CardTokenizer.isValidExpiry(month, year)) {
            yearEditText.setError(getString(R.string.addPayment_invalidExpiry));
            valid = false;
        }
        if (!CardTokenizer.isValidCvc(cvc)) {
            cvcEditText.setError(getString(R.string.addPayment_invalidCvc));
            valid = false;
        }
        if (!valid) {
            return;
        }

        showProgressDialog();
        ServiceHelper.registerCard(CardTokenizer.tokenize(number, month, year, cvc), new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                onConnectionClosed();
                setResult(RESULT_CARD_ADDED);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                onConnectionClosed();
                ErrorHandler.showError(AddPaymentActivity.this, error);
            }
        });
    }

    /**
     * -1 for an empty or malformed field.
     */
    private static int parse(EditText editText) {
        try {
            return Integer.parseInt(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
