package com.quavavex.quavavex;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quavavex.quavavex.model.Product;
import com.quavavex.quavavex.model.User;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The main screens behind a drawer: each drawer item replaces the fragment in
 * R.id.fragment_container and puts its name in the action bar. Back and Up first pop fragments
 * pushed with TutorProfileActivity.pushFragmentAndTitle.
 */
public class NavDrawerActivity extends BaseActivity {
    public static final int HOME = 0;
    public static final int TOPICS = 1;
    public static final int MESSAGES = 2;
    public static final int RESERVATIONS = 3;
    public static final int STATS = 4;
    public static final int INVITE = 5;

    DrawerLayout drawerLayout;
    ListView drawerList;
    String[] drawerItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerItems = getResources().getStringArray(R.array.nav_drawer_items);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, drawerItems));
        drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position, null);
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Shows the screen of a drawer item, with args as the fragment's arguments, and drops any
     * pushed fragments.
     */
    public void selectItem(int position, Bundle args) {
        Fragment fragment;
        switch (position) {
            case TOPICS:
                fragment = new TopicsFragment();
                break;
            case MESSAGES:
                fragment = new ConversationsFragment();
                break;
            case RESERVATIONS:
                fragment = new ReservationsFragment();
                break;
            case STATS:
                fragment = new StatsFragment();
                break;
            case INVITE:
                fragment = new ReferralFragment();
                break;
            default:
                fragment = new HomeFragment();
                break;
        }
        fragment.setArguments(args);
        getSupportActionBar().setTitle(drawerItems[position]);
        getFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
        drawerList.setItemChecked(position, true);
        drawerLayout.closeDrawer(drawerList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!TutorProfileActivity.tryToPopTitledFragmentStack(this)) {
                if (drawerLayout.isDrawerOpen(drawerList)) {
                    drawerLayout.closeDrawer(drawerList);
                } else {
                    drawerLayout.openDrawer(drawerList);
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
        } else if (!TutorProfileActivity.tryToPopTitledFragmentStack(this)) {
            super.onBackPressed();
        }
    }

    /**
     * Lists the products for sale and buys the one chosen. The purchase answer's error is shown;
     * after a purchase the user is fetched again so Home shows the new minutes.
     */
    public void buyMinutes() {
        final User user = User.get(this);
        QuavavexClient.getClient().getProductList(user.getUserId(), user.getSessionToken(),
                getString(R.string.language_code), true, null, new Callback<QuavavexClient.GetProductListResponse>() {
                    @Override
                    public void success(QuavavexClient.GetProductListResponse productList, Response response) {
                        final List<Product> products = productList.getProducts();
                        String[] labels = new String[products.size()];
                        for (int i = 0; i < labels.length; i++) {
                            labels[i] = products.get(i).getDescription() + " - " + products.get(i).getDisplayPrice();
                        }
                        new AlertDialog.Builder(NavDrawerActivity.this)
                                .setTitle(R.string.buy_minutes_button)
                                .setItems(labels, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        purchase(user, products.get(which));
                                    }
                                })
                                .show();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Toast.makeText(NavDrawerActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void purchase(User user, Product product) {
        mixpanel.track("Purchase Started");
        QuavavexClient.getClient().purchaseProduct(new QuavavexClient.PurchaseProductData(user, product, null), new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                User.fetch(NavDrawerActivity.this, new User.Callback() {
                    @Override
                    public void onUserRefresh(User user) {
                        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                        if (fragment instanceof HomeFragment) {
                            ((HomeFragment) fragment).updateMinutesView();
                        }
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                QuavavexClient.CompletePurchaseErrorResponse purchaseError =
                        (QuavavexClient.CompletePurchaseErrorResponse) error.getBodyAs(QuavavexClient.CompletePurchaseErrorResponse.class);
                String message = getString(R.string.server_error);
                if (purchaseError != null && purchaseError.getStripeErrorMessage() != null) {
                    message = purchaseError.getStripeErrorMessage();
                }
                new AlertDialog.Builder(NavDrawerActivity.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
