/*
 * Lists the blocks of one society, each with the apartments that belong to it, and opens the block
 * editor when a row is tapped or the add button is pressed. loadBlocks starts the building load
 * and, only the first time, the apartment load. Each result is stored in its own field, and
 * refreshBlockList feeds the adapter only once both exist. isLoading and the swipe spinner are
 * cleared when the second result arrives or when either load reports a warning. Before opening the
 * editor, the current list is placed in SocietyBlockActivity.sharedBuildings, which that screen
 * uses to find the block and to suggest unique names.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.collection.LongSparseArray;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.Apartment;
import com.branenex.model.PermissionDetails;
import com.branenex.model.SocietyBuilding;

import app.callback.TaskCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SocietyBlocksActivity extends BaseActivity {

    private ListView listView;
    private SocietyBuildingAdapter adapter;
    private long societyId;
    private boolean canManage;
    private ErrorHandler errorHandler;
    private List<SocietyBuilding> buildings;
    /**
     * Apartment lists keyed by building id. Filled once and reused by later refreshes, because
     * loadBlocks fetches apartments only while this is null.
     */
    private LongSparseArray<List<Apartment>> apartmentsByBuilding;
    private boolean isLoading;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * No buildingId extra is sent, so the editor reads 0 and opens in create mode.
     */
    private void openBlockEditor() {
      Intent intent = new Intent(this, SocietyBlockActivity.class);
      SocietyBlockActivity.sharedBuildings = buildings;
      intent.putExtra("societyId", societyId);
      intent.putExtra("canManage", canManage);
      startActivity(intent);
    }

    private void refreshBlockList() {
      // The adapter is left untouched until both loads have delivered.
      if (buildings == null || apartmentsByBuilding == null) return;

      adapter.populateBuildings(buildings, apartmentsByBuilding);

      runOnUiThread(() -> adapter.notifyDataSetChanged());
    }

    private void loadBlocks(boolean shouldFetch) {
      // Guards against overlapping loads. isLoading is cleared when both results exist or when
      // either fetch fails.
      if (isLoading) return;

      swipeRefresh.setRefreshing(true);
      isLoading = true;
      getSocietyDataLoader()
              .getBuildingTable()
              .loadBuildings(
                      initState(),
                      societyId,
                      shouldFetch,
                      new TaskCallback<>() {
                          @Override
                          public void onWarn(int errorCode, String message) {
                              errorHandler.showError(message);
                              swipeRefresh.setRefreshing(false);
                              isLoading = false;
                          }

                          @Override
                          public void onUpdate(LongSparseArray<SocietyBuilding> data) {
                              // The empty view is attached only once a result exists, so the empty
                              // placeholder does not show while loading.
                              listView.setEmptyView(findViewById(android.R.id.empty));
                              buildings = DialogUtils.toList(data);

                              // Sorts by name ignoring case, e.g. "a", "B", "c".
                              Collections.sort(
                                      buildings,
                                      new Comparator<>() {
                                          @Override
                                          public int compare(SocietyBuilding a, SocietyBuilding b) {
                                              return a.name.compareToIgnoreCase(b.name);
                                          }
                                      });

                              refreshBlockList();

                              // On a refresh the apartments are already cached, so this branch
                              // alone ends the loading state. On the first load, the apartment
                              // callback ends it instead if it arrives second.
                              if (apartmentsByBuilding != null) {
                                  swipeRefresh.setRefreshing(false);
                                  isLoading = false;
                              }
                          }
                      });

      // A swipe refresh reloads the buildings but reuses the apartments grouped earlier.
      if (apartmentsByBuilding == null) {
          getSocietyDataLoader()
                  .getApartmentTable()
                  .loadApartments(
                          initState(),
                          societyId,
                          false,
                          new TaskCallback<List<Apartment>>() {
                              @Override
                              public void onWarn(int errorCode, String message) {
                                  errorHandler.showError(message);
                                  swipeRefresh.setRefreshing(false);
                                  isLoading = false;
                              }

                              @Override
                              protected void onUpdate(List<Apartment> data) {
                                  // Rebuilt from scratch on each update. Apartments with a
                                  // building id of 0 or less are dropped. For example, apartments
                                  // in buildings 7, 7 and 9 give {7: [first, second], 9: [third]}.
                                  apartmentsByBuilding = new LongSparseArray<>();
                                  for (Apartment apartment : data) {
                                      if (apartment.buildingId > 0L) {
                                          List<Apartment> existing =
                                                  apartmentsByBuilding.get(apartment.buildingId);
                                          if (existing != null) {
                                              existing.add(apartment);
                                          } else {
                                              existing = new ArrayList<Apartment>();
                                              existing.add(apartment);
                                              apartmentsByBuilding.put(
                                                      apartment.buildingId, existing);
                                          }
                                      }
                                  }

                                  refreshBlockList();

                                  // Mirrors the check in the building callback: whichever result
                                  // arrives second clears the loading state.
                                  if (buildings != null) {
                                      swipeRefresh.setRefreshing(false);
                                      isLoading = false;
                                  }
                              }
                          });
      }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_society_blocks);
      setSupportActionBar(findViewById(R.id.toolbar));

      swipeRefresh = findViewById(R.id.swipeRefresh);
      swipeRefresh.setOnRefreshListener(
              new SwipeRefreshLayout.OnRefreshListener() {
                  @Override
                  public void onRefresh() {
                      loadBlocks(true);
                  }
              });

      listView = findViewById(android.R.id.list);
      View footer = getLayoutInflater().inflate(R.layout.empty_footer, listView, false);
      // The footer is added as not selectable, so tapping it does not reach the item listener,
      // which casts every item to BuildingRow.
      listView.addFooterView(footer, null, false);
      errorHandler = new ErrorHandler(listView);

      this.societyId = getIntent().getLongExtra("societyId", 0L);

      FloatingActionButton addBlock = findViewById(R.id.add_building);
      // canManage becomes true and the add button is shown only with flat-management rights.
      // Without them, existing blocks open read-only in the editor.
      PermissionDetails permissions = SessionHelper.getPermissions(this, this.societyId);

      if (permissions.permissions.canManageFlats()) {
          addBlock.show();
          this.canManage = true;
      }

      addBlock.setOnClickListener(
              new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      openBlockEditor();
                  }
              });

      adapter = new SocietyBuildingAdapter(this);
      listView.setAdapter(adapter);

      listView.setOnItemClickListener(
              new AdapterView.OnItemClickListener() {
                  @Override
                  public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                      // Passes the tapped block's own societyId, not this screen's id.
                      Intent intent = new Intent(SocietyBlocksActivity.this, SocietyBlockActivity.class);
                      SocietyBuildingAdapter.BuildingRow row =
                              (SocietyBuildingAdapter.BuildingRow) adapter.getItem(pos);
                      SocietyBuilding building = row.building;
                      SocietyBlockActivity.sharedBuildings = buildings;
                      intent.putExtra("buildingId", building.id);
                      intent.putExtra("societyId", building.societyId);
                      intent.putExtra("canManage", canManage);
                      startActivity(intent);
                  }
              });
    }

    @Override
    protected void onStart() {
      super.onStart();

      // Runs on every start, including the return from the block editor, without forcing a fetch.
      loadBlocks(false);
    }
}
