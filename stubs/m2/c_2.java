package m2;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Play services' LocationSettingsRequest (an AAR, and needs Play services). */
public class c_2 {
    final List<LocationRequest> requests;
    final boolean alwaysShow;

    c_2(List<LocationRequest> requests, boolean alwaysShow) {
        this.requests = requests;
        this.alwaysShow = alwaysShow;
    }

    public static class a_2 {
        private final List<LocationRequest> requests = new ArrayList<>();
        private boolean alwaysShow;

        public a_2 a(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public a_2 c(boolean alwaysShow) {
            this.alwaysShow = alwaysShow;
            return this;
        }

        public c_2 b() {
            return new c_2(requests, alwaysShow);
        }
    }
}
