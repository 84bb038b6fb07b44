/*
 * Lists the signed-in user's vehicles and opens UserVehicleActivity to add a new one or view a
 * tapped one. The list is loaded each time the screen starts and on each swipe-to-refresh, and the
 * loading flag drops a new request while one is still pending. Both callbacks clear the refresh
 * indicator and the flag; on success the result replaces the list shown by VehicleAdapter.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.Vehicle;

import app.api.ApiCallback;
import app.api.VehicleService;

import retrofit2.Call;

import java.util.List;

public class UserVehiclesActivity extends BaseActivity {

  private ListView vehicleList;
  private VehicleAdapter vehicleAdapter;
  private SwipeRefreshLayout swipeRefreshLayout;
  private List<Vehicle> vehicles;
  /**
   * Set when a request starts and cleared in both callbacks, so only one load runs at a time.
   */
  private boolean loading;
  private ErrorHandler feedbackHelper;

  private void loadVehicles() {
    if (loading) {
      return;
    }
    swipeRefreshLayout.setRefreshing(true);
    loading = true;
    final Call<List<Vehicle>> vehicleCall = initState().retrofit.create(VehicleService.class).getUserVehicles(SessionHelper.loadUser(this).id);
    new ApiCallback<List<Vehicle>>(vehicleCall, initState(), null) {
      @Override
      public void onError(final int statusCode, final String message) {
        swipeRefreshLayout.setRefreshing(false);
        loading = false;
        feedbackHelper.showError(message);
      }

      @Override
      public void onSuccess(final List<Vehicle> data) {
        swipeRefreshLayout.setRefreshing(false);
        loading = false;
        // The whole list is replaced, not merged, so vehicles removed on the server disappear here
        // too.
        vehicles = data;
        vehicleAdapter.setVehicles(vehicles);
        vehicleAdapter.notifyDataSetChanged();
        // The empty view is attached only once a response has arrived, so it is not shown while
        // the first load is pending.
        vehicleList.setEmptyView(findViewById(android.R.id.empty));
      }
    };
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_vehicles);
    final Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    vehicleAdapter = new VehicleAdapter(this);
    vehicleList = findViewById(R.id.vehicleList);
    swipeRefreshLayout = findViewById(R.id.swipeRefresh);
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        loadVehicles();
      }
    });
    feedbackHelper = new ErrorHandler(swipeRefreshLayout);

    vehicleList.setAdapter(vehicleAdapter);
    FloatingActionButton fabAdd = findViewById(R.id.fabAdd);
    fabAdd.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // No "vehicleId" extra is added, so the detail screen opens in create mode.
        final Intent intent = new Intent(UserVehiclesActivity.this, UserVehicleActivity.class);
        startActivity(intent);
      }
    });
    vehicleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long l) {
        final Intent intent = new Intent(UserVehiclesActivity.this, UserVehicleActivity.class);
        final Vehicle vehicle = (Vehicle) vehicleAdapter.getItem(position);
        // Both the id and the object are needed, because the detail screen checks the id and then
        // reads the serialized vehicle to fill its form.
        intent.putExtra("vehicleId", vehicle.id);
        intent.putExtra("vehicle", vehicle);
        startActivity(intent);
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Running the load on every start also refreshes the list after returning from an add or
    // delete on the detail screen.
    loadVehicles();
  }
}
