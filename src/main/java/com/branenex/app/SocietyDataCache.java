/*
 * Process-wide cache of per-society data, created lazily by getInstance. The data covers users,
 * members, buildings, parking slots, bill schedules, apartments, chat groups and society groups.
 * Most collections are LongSparseArrays keyed by society id, each holding an inner map keyed by
 * item id; society groups are kept as plain lists. A separate change-tracking part pairs a
 * per-society SocietyDataChangeInfo with stored markers per data type, so the hasXChanged methods
 * can tell callers when to reload. reset clears the cached data and drops the change tracking only
 * for a data logout.
 */
package com.branenex.app;

import androidx.collection.LongSparseArray;

import com.branenex.model.Apartment;
import com.branenex.model.ChatGroup;
import com.branenex.model.ParkingSlot;
import com.branenex.model.SocietyBillSchedule;
import com.branenex.model.SocietyBuilding;
import com.branenex.model.SocietyDataChangeInfo;
import com.branenex.model.SocietyGroup;
import com.branenex.model.SocietyMemberDetail;
import com.branenex.model.User;

import app.api.FilePicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SocietyDataCache {
    /**
     * A single shared instance, created on the first call to getInstance.
     */
    private static SocietyDataCache instance;

    /**
     * Users are keyed by user id alone and shared across societies.
     */
    private LongSparseArray<User> users;
    /**
     * The outer key is the society id and the inner key is memberInfo.userId.
     */
    private LongSparseArray<LongSparseArray<SocietyMemberDetail>> memberDetails;
    private LongSparseArray<LongSparseArray<SocietyBuilding>> buildings;
    private LongSparseArray<LongSparseArray<ParkingSlot>> parkingSlots;
    private LongSparseArray<LongSparseArray<SocietyBillSchedule>> billSchedules;
    /**
     * Apartments are kept per society as a sorted list, with an id map derived from it on first
     * lookup.
     */
    private LongSparseArray<ApartmentBucket> apartmentBuckets;
    private LongSparseArray<LongSparseArray<ChatGroup>> chatGroups;
    /**
     * Groups are stored as lists in insertion order, so removal works by a linear scan.
     */
    private LongSparseArray<List<SocietyGroup>> societyGroups;
    private User currentUser;

    /**
     * When a society has no change info, every hasXChanged method returns false for it.
     */
    private LongSparseArray<SocietyDataChangeInfo> changeInfos;
    /**
     * Maps society id to data type to marker. The types used here are APARTMENT, BUILDING, CGROUP,
     * MEMBER, PARKING, PSCHEDULE and SGROUP. A marker of 0 counts as unset.
     */
    private LongSparseArray<Map<String, Long>> changeMarkers;

    private SocietyDataCache() {
        resetCollections(true);
    }
    /**
     * When isInit is false, the change infos and markers survive while all cached data is replaced
     * with empty maps. currentUser is untouched on either path.
     */
    private void resetCollections(boolean isInit) {
        this.users = new LongSparseArray<>();
        this.memberDetails = new LongSparseArray<>();
        this.buildings = new LongSparseArray<>();
        this.parkingSlots = new LongSparseArray<>();
        this.billSchedules = new LongSparseArray<>();
        this.apartmentBuckets = new LongSparseArray<>();
        this.chatGroups = new LongSparseArray<>();
        this.societyGroups = new LongSparseArray<>();
        if (isInit) {
            this.changeInfos = new LongSparseArray<>();
            this.changeMarkers = new LongSparseArray<>();
        }
    }

    /**
     * Returns 0 when the society has no marker map or the type has no entry, which the hasXChanged
     * methods treat as changed.
     */
    private long getChangeMarker(long societyId, String dataType) {
        long marker = 0;
        Map<String, Long> markers = changeMarkers.get(societyId);

        if (markers != null && markers.containsKey(dataType)) {
             marker = markers.get(dataType);
        }
        return marker;
    }

    public static SocietyDataCache getInstance() {
        if (instance == null) {
            instance = new SocietyDataCache();
        }
        return instance;
    }

    /**
     * Example: with no change info the result is false. With change info but no stored APARTMENT
     * marker, it is true. With a stored marker of 5, the answer comes from
     * changeInfo.isApartmentChanged(5). The other hasXChanged methods follow the same pattern for
     * their own type.
     */
    boolean hasApartmentChanged(long societyId) {
        SocietyDataChangeInfo changeInfo = getChangeInfo(societyId);
        boolean hasChanged = false;

        if (changeInfo != null) {
            long marker = getChangeMarker(societyId, "APARTMENT");
            hasChanged = (marker == 0 || changeInfo.isApartmentChanged(marker));
        }
        return hasChanged;
    }

    boolean hasBuildingChanged(long societyId) {
        SocietyDataChangeInfo changeInfo = getChangeInfo(societyId);
        boolean hasChanged = false;

        if (changeInfo != null) {
            long marker = getChangeMarker(societyId, "BUILDING");
            hasChanged = (marker == 0 || changeInfo.isBuildingChanged(marker));
        }
        return hasChanged;
    }

    /**
     * This becomes true as soon as any society has a marker map, even if every marker in it is 0,
     * for example after resetApartmentMarker.
     */
    boolean hasChangeMarkers() {
        return changeMarkers.size() > 0;
    }

    boolean hasChatGroupChanged(long societyId) {
        SocietyDataChangeInfo changeInfo = getChangeInfo(societyId);
        boolean hasChanged = false;

        if (changeInfo != null) {
            long marker = getChangeMarker(societyId, "CGROUP");
            hasChanged = (marker == 0 || changeInfo.isChatGroupChanged(marker));
        }
        return hasChanged;
    }

    boolean hasMemberChanged(long societyId) {
        SocietyDataChangeInfo changeInfo = getChangeInfo(societyId);
        boolean hasChanged = false;

        if (changeInfo != null) {
            long marker = getChangeMarker(societyId, "MEMBER");
            hasChanged = (marker == 0 || changeInfo.isMemberChanged(marker));
        }
        return hasChanged;
    }

    boolean hasParkingChanged(long societyId) {
        SocietyDataChangeInfo changeInfo = getChangeInfo(societyId);
        boolean hasChanged = false;

        if (changeInfo != null) {
            long marker = getChangeMarker(societyId, "PARKING");
            hasChanged = (marker == 0 || changeInfo.isParkingChanged(marker));
        }
        return hasChanged;
    }

    boolean hasPaymentScheduleChanged(long societyId) {
        SocietyDataChangeInfo changeInfo = getChangeInfo(societyId);
        boolean hasChanged = false;

        if (changeInfo != null) {
            long marker = getChangeMarker(societyId, "PSCHEDULE");
            hasChanged = (marker == 0 || changeInfo.isPaymentScheduleChanged(marker));
        }
        return hasChanged;
    }

    boolean hasSocietyGroupChanged(long societyId) {
        SocietyDataChangeInfo changeInfo = getChangeInfo(societyId);
        boolean hasChanged = false;

        if (changeInfo != null) {
            long marker = getChangeMarker(societyId, "SGROUP");
            hasChanged = (marker == 0 || changeInfo.isSocietyGroupChanged(marker));
        }
        return hasChanged;
    }

    boolean hasChangeInfo(long societyId) {
        return getChangeInfo(societyId) != null;
    }

    /**
     * The schedule is only flagged and stays in the map, so getBillSchedules still returns it. An
     * unknown society or id is ignored.
     */
    void markBillScheduleDeleted(long societyId, long scheduleId) {
        LongSparseArray<SocietyBillSchedule> societySchedules = billSchedules.get(societyId);
        if (societySchedules != null) {
            SocietyBillSchedule schedule = societySchedules.get(scheduleId);
            if (schedule != null) {
                schedule.deleted = true;
            }
        }
    }

    /**
     * With isDataLogout set to true, change tracking is cleared too. With false, the next
     * hasXChanged calls compare against the markers already stored.
     */
    void reset(boolean isDataLogout) {
        resetCollections(isDataLogout);
    }
    void removeBuilding(long societyId, long buildingId) {
        LongSparseArray<SocietyBuilding> buildingsMap = buildings.get(societyId);

        if (buildingsMap != null) {
            buildingsMap.remove(buildingId);
        }
    }

    /**
     * Only the first group with a matching id is removed. The int index selects List.remove(int),
     * not removal by object.
     */
    void removeSocietyGroup(long societyId, long groupId) {
        List<SocietyGroup> societyGroupList = societyGroups.get(societyId);

        if (societyGroupList != null) {
            int removeIndex = -1;
            int count = 0;
            for (SocietyGroup group : societyGroupList) {
                if (group.id == groupId) {
                    removeIndex = count;
                    break;
                }
                count += 1;
            }
            if (removeIndex != -1) {
                societyGroupList.remove(removeIndex);
            }
        }
    }

    void removeMember(long societyId, long userId) {
        LongSparseArray<SocietyMemberDetail> memberMap = memberDetails.get(societyId);

        if (memberMap != null) {
            memberMap.remove(userId);
        }
    }
    /**
     * The society's marker map is created on first use; a later call for the same type overwrites
     * the previous marker.
     */
    void putChangeMarker(long societyId, String dataType, long marker) {
        Map<String, Long> markers = changeMarkers.get(societyId);

        if (markers == null) {
            markers = new HashMap<>();
            changeMarkers.put(societyId, markers);
        }
        markers.put(dataType, marker);
    }

    void setCurrentUser(User user) {
        currentUser = user;
    }

    /**
     * An existing map is cleared and refilled in place, so a map returned earlier by
     * getBillSchedules shows the new contents. If ids repeat, the last schedule wins.
     * setBuildings, setChatGroups, setParkingSlots and setMembers work the same way.
     */
    void setBillSchedules(long societyId, List<SocietyBillSchedule> schedules) {
        LongSparseArray<SocietyBillSchedule> scheduleMap = this.billSchedules.get(societyId);

        if (scheduleMap == null) {
            scheduleMap = new LongSparseArray<>();
            this.billSchedules.put(societyId, scheduleMap);
        } else {
            scheduleMap.clear();
        }
        for (SocietyBillSchedule schedule : schedules) {
            scheduleMap.put(schedule.id, schedule);
        }
    }

    /**
     * Also sorts the list in place by order. A fresh bucket is created each time, which drops any id
     * map built from the previous list.
     */
    void setApartments(long societyId, List<Apartment> apartments) {
        synchronized (this) {
            FilePicker.sortApartmentsByOrder(apartments);
            ApartmentBucket bucket = new ApartmentBucket();
            // The caller's list is stored as is, after being sorted in place. The id map is built
            // lazily from it later and is not rebuilt if the list changes afterwards.
            bucket.apartmentList = apartments;

            apartmentBuckets.put(societyId, bucket);
        }
    }

    void setBuildings(long societyId, List<SocietyBuilding> buildingList) {
        LongSparseArray<SocietyBuilding> buildingMap = this.buildings.get(societyId);

        if (buildingMap == null) {
            buildingMap = new LongSparseArray<>();
            this.buildings.put(societyId, buildingMap);
        } else {
            buildingMap.clear();
        }
        for (SocietyBuilding building : buildingList) {
            buildingMap.put(building.id, building);
        }
    }

    void setChatGroups(long societyId, List<ChatGroup> groupList) {
        LongSparseArray<ChatGroup> groupMap = this.chatGroups.get(societyId);

        if (groupMap == null) {
            groupMap = new LongSparseArray<>();
            this.chatGroups.put(societyId, groupMap);
        } else {
            groupMap.clear();
        }
        for (ChatGroup group : groupList) {
            groupMap.put(group.id, group);
        }
    }
    void setSocietyGroups(long societyId, List<SocietyGroup> groupList) {
        // The caller's list is stored itself, so addSocietyGroup and removeSocietyGroup change
        // that same list.
        this.societyGroups.put(societyId, groupList);
    }

    /**
     * Locks on the instance, the same lock used by setApartments.
     */
    synchronized void setMembers(long societyId, List<SocietyMemberDetail> memberDetails) {
        LongSparseArray<SocietyMemberDetail> detailMap = this.memberDetails.get(societyId);

        if (detailMap == null) {
            detailMap = new LongSparseArray<>();
            this.memberDetails.put(societyId, detailMap);
        } else {
            detailMap.clear();
        }
        for (SocietyMemberDetail detail : memberDetails) {
            detailMap.put(detail.memberInfo.userId, detail);
        }
    }

    void setParkingSlots(long societyId, List<ParkingSlot> slots) {
        LongSparseArray<ParkingSlot> slotMap = this.parkingSlots.get(societyId);

        if (slotMap == null) {
            slotMap = new LongSparseArray<>();
            this.parkingSlots.put(societyId, slotMap);
        } else {
            slotMap.clear();
        }
        for (ParkingSlot slot : slots) {
            slotMap.put(slot.id, slot);
        }
    }

    /**
     * The society is taken from slot.societyId; a slot with the same id replaces the earlier one.
     */
    void addParkingSlot(ParkingSlot slot) {
        LongSparseArray<ParkingSlot> slotMap = this.parkingSlots.get(slot.societyId);

        if (slotMap == null) {
            slotMap = new LongSparseArray<>();
            this.parkingSlots.put(slot.societyId, slotMap);
        }
        slotMap.put(slot.id, slot);
    }

    void addBillSchedule(SocietyBillSchedule schedule) {
        LongSparseArray<SocietyBillSchedule> scheduleMap = this.billSchedules.get(schedule.societyId);

        if (scheduleMap == null) {
            scheduleMap = new LongSparseArray<>();
            this.billSchedules.put(schedule.societyId, scheduleMap);
        }
        scheduleMap.put(schedule.id, schedule);
    }

    void addBuilding(SocietyBuilding building) {
        LongSparseArray<SocietyBuilding> buildingMap = this.buildings.get(building.societyId);

        if (buildingMap == null) {
            buildingMap = new LongSparseArray<>();
            this.buildings.put(building.societyId, buildingMap);
        }
        buildingMap.put(building.id, building);
    }

    void setChangeInfo(long societyId, SocietyDataChangeInfo changeInfo) {
        changeInfos.put(societyId, changeInfo);
    }

    void addSocietyGroup(long societyId, SocietyGroup group) {
        List<SocietyGroup> societyGroupList = societyGroups.get(societyId);

        if (societyGroupList == null) {
            societyGroupList = new ArrayList<>();
            this.societyGroups.put(societyId, societyGroupList);
        }
        societyGroupList.add(group);
    }

    /**
     * Both keys come from memberInfo: societyId for the outer map and userId for the inner one.
     */
    void addMember(SocietyMemberDetail detail) {
        LongSparseArray<SocietyMemberDetail> detailMap = this.memberDetails.get(detail.memberInfo.societyId);

        if (detailMap == null) {
            detailMap = new LongSparseArray<>();
            this.memberDetails.put(detail.memberInfo.societyId, detailMap);
        }
        detailMap.put(detail.memberInfo.userId, detail);
    }

    /**
     * A user with the same id replaces the earlier entry.
     */
    void addUser(User user) {
        users.put(user.id, user);
    }
    void addUsers(List<User> userList) {
        for (User user : userList) {
            users.put(user.id, user);
        }
    }
    /**
     * Storing 0 makes hasApartmentChanged return true the next time, provided the society has
     * change info.
     */
    void resetApartmentMarker(long societyId) {
        this.putChangeMarker(societyId, "APARTMENT", 0);
    }

    void resetMemberMarker(long societyId) {
        this.putChangeMarker(societyId, "MEMBER", 0);
    }

    User getCurrentUser() {
        return currentUser;
    }
    SocietyBillSchedule getBillSchedule(long societyId, long id) {
        LongSparseArray<SocietyBillSchedule> scheduleMap = billSchedules.get(societyId);

        if (scheduleMap != null) {
            return scheduleMap.get(id);
        }
        return null;
    }

    LongSparseArray<SocietyBillSchedule> getBillSchedules(long societyId) {
        return billSchedules.get(societyId);
    }

    /**
     * Goes through getApartmentMap, so the first lookup after setApartments builds the id map.
     */
    Apartment getApartment(long societyId, long aptId) {
        LongSparseArray<Apartment> bucketMap = getApartmentMap(societyId);

        if (bucketMap == null) {
            return null;
        }
        return bucketMap.get(aptId);
    }

    /**
     * Returns null for an unknown society, or when the bucket has no list. Otherwise the id map is
     * built once from the list and reused until setApartments replaces the bucket.
     */
    LongSparseArray<Apartment> getApartmentMap(long societyId) {
        ApartmentBucket bucket = apartmentBuckets.get(societyId);

        if (bucket == null) {
            return null;
        }
        if (bucket.apartmentMap == null && bucket.apartmentList != null) {
            bucket.apartmentMap = new LongSparseArray<>();
            for (Apartment apartment : bucket.apartmentList) {
                bucket.apartmentMap.put(apartment.id, apartment);
            }
        }
        return bucket.apartmentMap;
    }

    List<Apartment> getApartments(long societyId) {
        ApartmentBucket bucket = apartmentBuckets.get(societyId);
        if (bucket == null) {
            return null;
        }
        return bucket.apartmentList;
    }

    LongSparseArray<SocietyBuilding> getBuildings(long societyId) {
        return buildings.get(societyId);
    }

    SocietyDataChangeInfo getChangeInfo(long societyId) {
        return changeInfos.get(societyId);
    }

    LongSparseArray<ChatGroup> getChatGroups(long societyId) {
        return chatGroups.get(societyId);
    }

    List<SocietyGroup> getSocietyGroups(long societyId) {
        return societyGroups.get(societyId);
    }

    SocietyMemberDetail getMember(long societyId, long userId) {
        LongSparseArray<SocietyMemberDetail> detailMap = memberDetails.get(societyId);

        if (detailMap != null) {
            return detailMap.get(userId);
        }
        return null;
    }

    /**
     * Returns null for an unknown society; otherwise the map is converted to a list by
     * DialogUtils.toList.
     */
    List<SocietyMemberDetail> getMembers(long societyId) {
        LongSparseArray<SocietyMemberDetail> detailMap = memberDetails.get(societyId);

        if (detailMap == null) {
            return null;
        }
        return DialogUtils.toList(detailMap);
    }

    List<ParkingSlot> getParkingSlots(long societyId) {
        // The slot map is passed straight to DialogUtils.toList, which receives null when no slots
        // were stored for the society.
        return DialogUtils.toList(parkingSlots.get(societyId));
    }

    User getUser(long userId) {
        return users.get(userId);
    }

    /**
     * Pairs the stored apartment list with the id map derived from it; apartmentMap stays null
     * until first requested.
     */
    private static class ApartmentBucket {
        List<Apartment> apartmentList;
        LongSparseArray<Apartment> apartmentMap;
    }
}
