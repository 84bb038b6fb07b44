/*
 * Loads, creates, updates and deletes society members, keeping the shared SocietyDataCache and the
 * local user table in step with the server. Member lists go through loadMembersWithMode, which
 * picks between a background cache read and a server fetch. Server lists are written to the
 * database, then the cache, then the member change tag, before any callback runs. On success
 * callbacks receive update and then success; on error they receive fail and then warn. Database
 * writes hold DatabaseManager.databaseLock around opening and closing the writable database.
 */
package com.branenex.app;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.collection.LongSparseArray;

import app.api.ApiCallback;
import app.api.RequestTracker;
import app.api.StaffApi;
import app.api.ProgressHost;
import app.callback.TaskCallback;
import com.branenex.model.SocietyMemberDetail;
import com.branenex.model.User;

import retrofit2.Call;

import java.util.List;

class MemberRepository {

    private final DatabaseManager dataStore;
    /**
     * Obtained from SocietyDataCache.getInstance() and read on both the main thread and the
     * background task's thread.
     */
    private SocietyDataCache cache = SocietyDataCache.getInstance();

    MemberRepository(DatabaseManager dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * Persists only the member's userInfo to the user table.
     */
    private void storeUser(final SocietyMemberDetail member) {
        dataStore.getUserTable().saveUser(member.userInfo);
    }

    /**
     * Users are keyed by id first, so duplicates collapse and the last member with a given user id
     * wins.
     */
    private void storeMembers(final List<SocietyMemberDetail> societyMembers) {
        LongSparseArray<User> users = new LongSparseArray<>();
        SQLiteOpenHelper helper = dataStore.getHelper();
        // The lock is taken before the database opens and released in finally after it closes, so
        // it is freed even when the insert throws.
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // Users are replaced inside a single transaction, so if insertUsers throws,
            // endTransaction rolls back and the old user rows stay in place.
            db.beginTransaction();
            for (SocietyMemberDetail s : societyMembers) {
                User u = s.userInfo;
                users.put(u.id, u);
            }
            dataStore.getUserTable().insertUsers(db, DialogUtils.toList(users));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Cache hits answer synchronously, with the same update-then-success order the server path
     * uses.
     */
    private void deliverDetail(final SocietyMemberDetail member, TaskCallback<SocietyMemberDetail> callback) {
        callback.update(member);
        callback.success(member);
    }

    /**
     * Reads the cached list off the main thread; if the cache is null or empty, onPostExecute
     * falls back to the server.
     */
    private class MemberFetchTask extends AsyncTask<Void, Void, Boolean> {
        private final RequestTracker tracker;
        private final TaskCallback<List<SocietyMemberDetail>> callback;
        private final long societyId;
        private List<SocietyMemberDetail> result;

        MemberFetchTask(RequestTracker tracker, long societyId, TaskCallback<List<SocietyMemberDetail>> callback) {
            this.tracker = tracker;
            this.societyId = societyId;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            List<SocietyMemberDetail> members = cache.getMembers(societyId);
            if ((members == null) || members.isEmpty()) {
                return false;
            }
            // If the store is closed, complete() is called here and cancel() later. Otherwise
            // update() runs on this background thread and success() follows on the main thread.
            if (dataStore.closed) {
                callback.complete();
            } else {
                result = members;
                callback.update(members);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            if (done) {
                if (dataStore.closed) {
                    callback.cancel();
                } else {
                    callback.success(result);
                }
            } else {
                // nothing cached, load from the server
                fetchMembers(tracker, societyId, callback, false);
            }
        }
    }

    /**
     * When bypassCache is true, the no-cache endpoint is called. In both cases a successful result
     * overwrites the database and the member cache and stores the member change tag.
     */
    private void fetchMembers(RequestTracker tracker, final long societyId, final TaskCallback<List<SocietyMemberDetail>> callback, boolean bypassCache) {
        StaffApi api = tracker.loadingDialog.createService(StaffApi.class);
        Call<List<SocietyMemberDetail>> call = bypassCache ? api.getMembersNoCache(societyId) : api.getMembers(societyId);
        new ApiCallback<List<SocietyMemberDetail>>(call, tracker, null) {
            @Override
            public void onSuccess(List<SocietyMemberDetail> members) {
                storeMembers(members);
                cache.setMembers(societyId, members);
                // After new members arrive, the society's member change tag is stored.
                dataStore.getChangeTagTable().markMemberChanged(societyId);
                callback.update(members);
                callback.success(members);
            }

            @Override
            public void onError(int code, String message) {
                // fail and warn receive the same code and message, in that order.
                callback.fail(code, message);
                callback.warn(code, message);
            }
        };
    }

    /**
     * Sends the member through createMember for its memberInfo society. The server's returned
     * copy, not the argument, goes into the cache and the user table.
     */
    void updateMember(RequestTracker tracker, final SocietyMemberDetail member, final TaskCallback<SocietyMemberDetail> callback) {
        StaffApi api = tracker.loadingDialog.createService(StaffApi.class);
        Call<SocietyMemberDetail> call = api.createMember(member.memberInfo.societyId, member);
        new ApiCallback<SocietyMemberDetail>(call, tracker, null) {
            @Override
            public void onError(int code, String message) {
                callback.fail(code, message);
                callback.warn(code, message);
            }

            @Override
            public void onSuccess(SocietyMemberDetail updated) {
                cache.addMember(updated);
                storeUser(updated);
                callback.update(updated);
                callback.success(updated);
            }
        };
    }

    void deleteMember(RequestTracker tracker, final long societyId, final long memberId, final TaskCallback<Void> callback) {
        // Deletion builds a relative URL for ApiTask instead of going through StaffApi. For
        // example, society 5 and member 12 give "rest/societies/5/members/12".
        String url = "rest/societies/" + societyId + "/members/" + memberId;
        new ApiTask(url, tracker, null) {

            @Override
            protected void onSuccess() {
                // The cache entry is removed only after the server confirms; the callbacks then
                // get null for both update and success.
                cache.removeMember(societyId, memberId);
                callback.update(null);
                callback.success(null);
            }

            @Override
            protected void onError(int code, String message) {
                callback.fail(code, message);
                callback.warn(code, message);
            }
        };
    }

    /**
     * Only resets the society's member marker in the cache; nothing is deleted from the database.
     */
    void removeFromCache(long societyId) {
        cache.resetMemberMarker(societyId);
    }

    /**
     * A cache hit answers immediately with no request. A miss fetches the member and stores it in
     * the cache and the user table.
     */
    void getMember(ProgressHost provider, final long societyId, final long memberId, TaskCallback<SocietyMemberDetail> callback) {
        SocietyMemberDetail member = cache.getMember(societyId, memberId);
        if (member != null) {
            deliverDetail(member, callback);
        } else {
            StaffApi client = provider.initState().loadingDialog.createService(StaffApi.class);
            Call<SocietyMemberDetail> call = client.getMember(societyId, memberId);
            new ApiCallback<SocietyMemberDetail>(call, provider.initState(), null) {
                @Override
                public void onSuccess(SocietyMemberDetail member) {
                    cache.addMember(member);
                    storeUser(member);
                    callback.update(member);
                    callback.success(member);
                }

                @Override
                public void onError(int code, String message) {
                    callback.fail(code, message);
                    callback.warn(code, message);
                }
            };
        }
    }

    /**
     * If the cache reports a member change, or fetchMode is 2, members come from the server's
     * regular endpoint. With no change, mode 3 calls the no-cache endpoint. Every other mode, such
     * as 1 from loadMembers, reads the cache and falls back to the server when the cache is empty.
     */
    void loadMembersWithMode(RequestTracker tracker, long societyId, int fetchMode, TaskCallback<List<SocietyMemberDetail>> callback) {
        boolean playedAction = cache.hasMemberChanged(societyId);
        boolean shouldRefresh = !playedAction && fetchMode != 2;
        if (shouldRefresh) {
            if (fetchMode == 3) {
                fetchMembers(tracker, societyId, callback, true);
            } else {
                new MemberFetchTask(tracker, societyId, callback).execute();
            }
        } else {
            fetchMembers(tracker, societyId, callback, false);
        }
    }

    void loadMembers(RequestTracker tracker, long societyId, TaskCallback<List<SocietyMemberDetail>> callback) {
        loadMembersWithMode(tracker, societyId, 1, callback);
    }


    void patchMember(RequestTracker io, final SocietyMemberDetail member, TaskCallback<SocietyMemberDetail> callback) {
        StaffApi client = io.loadingDialog.createService(StaffApi.class);
        // Unlike updateMember, this targets the existing member by society id and user id.
        Call<SocietyMemberDetail> call = client.updateMember(member.memberInfo.societyId, member.userInfo.id, member);
        new ApiCallback<SocietyMemberDetail>(call, io, null) {
            @Override
            public void onError(int code, String message) {
                callback.fail(code, message);
                callback.warn(code, message);
            }

            @Override
            public void onSuccess(SocietyMemberDetail updated) {
                cache.addMember(updated);
                SQLiteOpenHelper helper = dataStore.getHelper();

                // The lock and the writable database are held while storeUser runs and released in
                // finally.
                DatabaseManager.databaseLock.lock();
                SQLiteDatabase db = helper.getWritableDatabase();
                try {
                    storeUser(updated);
                } finally {
                    db.close();
                    DatabaseManager.databaseLock.unlock();
                }
                callback.update(updated);
                callback.success(updated);
            }
        };
    }
}
