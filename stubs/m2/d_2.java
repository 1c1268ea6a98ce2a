package m2;

/** Stand-in for Play services' LocationSettingsResponse (an AAR, and needs Play services). */
public class d_2 {
}
