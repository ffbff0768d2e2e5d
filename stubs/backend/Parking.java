/*
 * Part of the backend stand-in (see BackendServer): the zones and bays of the seed data, the
 * tickets made against them, and the zone nodes of the Realtime Database stand-in (price,
 * available bays, barrier and charging state, operation).
 */
package backend;

import static backend.BackendServer.amount;
import static backend.BackendServer.number;
import static backend.BackendServer.ok;
import static backend.BackendServer.text;

import com.csr.btsmart.BtSmartService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.BackendServer.Fail;
import backend.BackendServer.Form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Parking {

    private static final long HOUR = 3600000L;
    private static final List<String> OPEN = Arrays.asList("unclaimed", "activated", "hourly_charging");

    private static final class Zone {
        final JsonObject data;
        final String id, area, country;
        final List<Bay> bays = new ArrayList<>();

        Zone(JsonObject data, String area, String country) {
            this.data = data;
            this.id = text(data, "LocationId");
            this.area = area;
            this.country = country;
        }

        String get(String key) {
            return text(data, key);
        }

        JsonObject price() {
            return data.getAsJsonObject("Price");
        }

        boolean hourly() {
            return price().has("HourlyCharges");
        }

        boolean barrier() {
            return "Yes".equals(get("PhysicalBarrier"));
        }

        /** The node the database keeps availability and barriers under. */
        String node() {
            return get("ReferenceLocationId").isEmpty() ? id : get("ReferenceLocationId");
        }
    }

    private static final class Bay {
        final JsonObject data;
        final Zone zone;
        final String id, level;
        Ticket holder;
        String barrier;

        Bay(JsonObject data, Zone zone) {
            this.data = data;
            this.zone = zone;
            this.id = text(data, "BayId");
            // the app keys an outdoor bay's nodes under level "-" (OutdoorLocationDetail.getLevel)
            this.level = "Outdoor".equals(zone.get("LocationType")) ? "-" : text(data, "Level");
        }

        String image(String kind) {
            return kind + "_" + zone.id + "_" + id.replaceAll("[^A-Za-z0-9]", "");
        }
    }

    private static final class Ticket {
        final String id;
        final Accounts.User user;
        final Bay bay;
        final BigDecimal price;
        final long bookedAt;
        String status = "unclaimed";
        long activatedAt, endedAt, chargingSince, chargedMs;
        boolean charging;
        JsonObject totals;

        Ticket(String id, Accounts.User user, Bay bay, BigDecimal price, long bookedAt) {
            this.id = id;
            this.user = user;
            this.bay = bay;
            this.price = price;
            this.bookedAt = bookedAt;
        }
    }

    private final BackendServer server;
    private final Map<String, Zone> zones = new LinkedHashMap<>();
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    private int ticketNumber = 100000;

    Parking(BackendServer server) {
        this.server = server;
        for (JsonElement areaElement : server.seed.getAsJsonArray("Areas")) {
            JsonObject area = areaElement.getAsJsonObject();
            for (JsonElement zoneElement : area.getAsJsonArray("Zones")) {
                Zone zone = new Zone(zoneElement.getAsJsonObject(), text(area, "Area"), text(area, "Country"));
                for (JsonElement bay : zone.data.getAsJsonArray("Bays")) {
                    Bay b = new Bay(bay.getAsJsonObject(), zone);
                    b.barrier = zone.barrier() ? "up" : "down";
                    zone.bays.add(b);
                }
                zones.put(zone.id, zone);
            }
        }
    }

    /**
     * On start: writes every zone's database nodes, makes the zone, entrance and bay images and
     * installs the Bluetooth locks.
     */
    void publishAll() {
        for (Zone zone : zones.values()) {
            server.imageUrl("", "zone_" + zone.id);
            server.imageUrl("", "entrance_" + zone.id);
            Map<String, Object> price = BackendServer.strings(zone.price());
            price.put("Amount", zone.price().get("Amount").getAsLong());
            server.firebase("price/" + zone.id, price);
            server.firebase("operation/" + zone.id + "/status", BackendServer.strings(server.seed.getAsJsonObject("Operation")));
            publishAvailability(zone);
            for (Bay bay : zone.bays) {
                server.imageUrl("", bay.image("pillar"));
                server.imageUrl("", bay.image("signage"));
                publishBarrier(bay, bay.barrier);
                publishCharging(bay, false);
            }
            if ("BLUETOOTH".equals(zone.get("ActivationMethod")))
                BtSmartService.installLock(zone.get("MacAddress"), zone.get("BluetoothKey"));
        }
    }

    private void publishAvailability(Zone zone) {
        long free = 0;
        for (Bay bay : zone.bays) if (bay.holder == null) free++;
        server.firebase(zone.node() + "/TotalAvailableBay/Amount", free);
    }

    private void publishBarrier(Bay bay, String status) {
        bay.barrier = status;
        server.firebase(bay.zone.node() + "/BarrierStatus/" + bay.level + "/" + bay.id + "/Status", status);
    }

    private void publishCharging(Bay bay, boolean allowed) {
        server.firebase(bay.zone.node() + "/BarrierStatus/" + bay.level + "/" + bay.id + "/IsChargingAllowed", String.valueOf(allowed));
    }

    //region zone list

    String zoneName(String locationId) {
        Zone zone = zones.get(locationId);
        return zone == null ? "" : zone.get("ZoneName");
    }

    /**
     * The zone list (retrieveLocationList; retrieveCustomLocationList when form carries a
     * session). Image URLs point at base.
     */
    JsonObject locationList(Form form) {
        if (form != null) server.accounts.user(form);
        JsonObject reply = zoneList(server.url(""));
        reply.addProperty("Status", "Success");
        return reply;
    }

    /** {"DatabaseVersionNo", "Database": [{"Area", "ZoneList": [...]}]}, as the app parses it. */
    JsonObject zoneList(String base) {
        Map<String, JsonArray> areas = new LinkedHashMap<>();
        for (Zone zone : zones.values()) {
            JsonObject z = new JsonObject();
            for (String key : new String[]{"LocationId", "ZoneName"}) z.addProperty(key, zone.get(key));
            for (String key : new String[]{"ZoneInfo1", "ZoneInfo2"}) z.add(key, zone.data.get(key));
            z.addProperty("ZoneImageUrl", server.imageUrl(base, "zone_" + zone.id));
            for (String key : new String[]{"ServiceType", "EntranceLatitude", "EntranceLongitude", "ReservationType", "ReferenceLocationId"})
                z.addProperty(key, zone.get(key));
            z.addProperty("EntranceImageUrl", server.imageUrl(base, "entrance_" + zone.id));
            z.addProperty("Country", zone.country);
            areas.computeIfAbsent(zone.area, name -> new JsonArray()).add(z);
        }
        JsonArray database = new JsonArray();
        for (Map.Entry<String, JsonArray> area : areas.entrySet()) {
            JsonObject a = new JsonObject();
            a.addProperty("Area", area.getKey());
            a.add("ZoneList", area.getValue());
            database.add(a);
        }
        JsonObject list = new JsonObject();
        list.addProperty("DatabaseVersionNo", text(server.seed, "DatabaseVersionNo"));
        list.add("Database", database);
        return list;
    }

    //endregion

    //region tickets

    JsonObject makeReservation(Form form) {
        Accounts.User user = server.accounts.user(form);
        Zone zone = zone(form.need("mall_id"));
        expireOverdue();
        BigDecimal price = number(zone.price().get("Amount").getAsString());
        if (number(form.need("price")).compareTo(price) != 0)
            throw new Fail("The price of " + zone.get("ZoneName") + " has changed. Please check the new price.", "r8");
        Bay bay = null;
        for (Bay b : zone.bays) if (bay == null && b.holder == null) bay = b;
        if (bay == null) throw new Fail("There is no free bay at " + zone.get("ZoneName") + " right now.", "r3");
        if (user.credit.compareTo(price) < 0)
            throw new Fail("You need " + amount(price) + " credit(s) for this reservation but have " + amount(user.credit) + ".", "u1");

        user.credit = user.credit.subtract(price);
        Ticket ticket = new Ticket(String.valueOf(++ticketNumber), user, bay, price, System.currentTimeMillis());
        tickets.put(ticket.id, ticket);
        bay.holder = ticket;
        publishAvailability(zone);

        JsonObject reply = ok("Your bay " + bay.id + " is reserved.");
        reply.addProperty("CurrentReservationId", ticket.id);
        reply.add("TicketList", ticketList(user));
        return reply;
    }

    JsonObject sync(Form form) {
        Accounts.User user = server.accounts.user(form);
        expireOverdue();
        JsonArray list = ticketList(user);
        JsonObject reply = ok("Success");
        reply.addProperty("IsUpdateRequired", String.valueOf(list.size() > 0));
        if (list.size() > 0) reply.add("TicketList", list);
        return reply;
    }

    JsonObject activate(Form form) {
        Ticket ticket = ticket(form, "reservation_id");
        expireOverdue();
        if (ticket.status.equals("unclaimed")) {
            ticket.status = "activated";
            ticket.activatedAt = System.currentTimeMillis();
            if (ticket.bay.zone.barrier()) publishBarrier(ticket.bay, "down");
        } else if (!ticket.status.equals("activated")) {
            throw new Fail("This reservation is " + ticket.status + " and can't be activated.", "r5");
        }
        Zone zone = ticket.bay.zone;
        JsonObject reply = ok("Reservation activated.");
        reply.addProperty("ActivationTimestamp", String.valueOf(ticket.activatedAt));
        reply.addProperty("ActivationMethod", zone.get("ActivationMethod"));
        reply.addProperty("LocationServiceType", zone.get("ServiceType"));
        if (ticket.bay.data.has("EVChargerId")) reply.addProperty("EVChargerId", text(ticket.bay.data, "EVChargerId"));
        if ("BLUETOOTH".equals(zone.get("ActivationMethod"))) {
            reply.addProperty("MacAddress", zone.get("MacAddress"));
            reply.addProperty("BluetoothKey", zone.get("BluetoothKey"));
        }
        return reply;
    }

    /** The parker reports the car in the bay: hourly tickets start charging time, one-off ones end. */
    JsonObject claim(Form form) {
        Ticket ticket = ticket(form, "reservation_id");
        if (ticket.status.equals("activated")) {
            if (ticket.bay.zone.hourly()) {
                ticket.status = "hourly_charging";
            } else {
                ticket.status = "claimed";
                release(ticket);
            }
        } else if (!ticket.status.equals("hourly_charging") && !ticket.status.equals("claimed")) {
            throw new Fail("This reservation is " + ticket.status + ".", "r6");
        }
        return ok("Enjoy your parking!");
    }

    /** Cancelling within RefundWithinMs of booking refunds the price. */
    JsonObject cancel(Form form) {
        Ticket ticket = ticket(form, "reservation_id");
        expireOverdue();
        if (!ticket.status.equals("unclaimed") && !ticket.status.equals("activated"))
            throw new Fail("This reservation is " + ticket.status + " and can't be cancelled.", "r7");
        boolean refund = System.currentTimeMillis() - ticket.bookedAt <= Long.parseLong(text(server.seed, "RefundWithinMs"));
        if (refund) ticket.user.credit = ticket.user.credit.add(ticket.price);
        close(ticket, "cancelled");
        return ok(refund ? "Reservation cancelled. " + amount(ticket.price) + " credit(s) refunded."
                : "Reservation cancelled. Cancellations after the first minute are not refunded.");
    }

    /**
     * Ends an hourly session: parking by the hour from activation, capped per day, plus the energy
     * charged. Where the server drives a barrier (ZIGBEE, WIRELESS) it answers r11 and raises the
     * barrier while it isn't up yet; a Bluetooth barrier has been raised by the app.
     */
    JsonObject endSession(Form form) {
        Ticket ticket = ticket(form, "reservation_id");
        Zone zone = ticket.bay.zone;
        if (!zone.hourly() || !(ticket.status.equals("activated") || ticket.status.equals("hourly_charging")))
            throw new Fail("This reservation has no parking session to end.", "r10");
        if (zone.barrier()) {
            boolean raisedByApp = "BLUETOOTH".equals(zone.get("ActivationMethod"));
            if (!raisedByApp && !"up".equals(ticket.bay.barrier)) {
                publishBarrier(ticket.bay, "up");
                throw new Fail("The barrier is being raised. You may leave the bay now.", "r11");
            }
            publishBarrier(ticket.bay, "up");
        }

        long now = System.currentTimeMillis();
        stopCharging(ticket, now);
        BigDecimal parking = parkingCharges(zone.price(), now - ticket.activatedAt);
        BigDecimal kwh = BigDecimal.ZERO, energy = BigDecimal.ZERO;
        if (zone.data.has("EV")) {
            JsonObject ev = zone.data.getAsJsonObject("EV");
            kwh = number(text(ev, "ChargerPowerKw")).multiply(BigDecimal.valueOf(ticket.chargedMs))
                    .divide(BigDecimal.valueOf(HOUR), 2, RoundingMode.HALF_UP);
            energy = kwh.multiply(number(text(ev, "PricePerKwh"))).setScale(2, RoundingMode.HALF_UP);
        }
        BigDecimal total = parking.add(energy);
        ticket.user.credit = ticket.user.credit.subtract(total);
        ticket.endedAt = now;
        ticket.totals = new JsonObject();
        ticket.totals.addProperty("EndSessionTimestamp", String.valueOf(now));
        ticket.totals.addProperty("TotalEnergyCharges", amount(energy));
        ticket.totals.addProperty("TotalEnergyInKwh", amount(kwh));
        ticket.totals.addProperty("TotalEnergyChargingTimeInMs", String.valueOf(ticket.chargedMs));
        ticket.totals.addProperty("TotalParkingCharges", amount(parking));
        ticket.totals.addProperty("TotalCharges", amount(total));
        close(ticket, "claimed");

        JsonObject reply = ok("Session ended. " + amount(total) + " credit(s) charged.");
        for (Map.Entry<String, JsonElement> entry : ticket.totals.entrySet()) reply.add(entry.getKey(), entry.getValue());
        reply.addProperty("CreditBalance", amount(ticket.user.credit));
        return reply;
    }

    /**
     * HourlyCharges lists the price of the 1st, 2nd, ... hour; the last one holds for every later
     * hour. A started hour counts in full, and each 24 hours cost at most MaximumCap.
     */
    static BigDecimal parkingCharges(JsonObject price, long parkedMs) {
        String[] rates = text(price, "HourlyCharges").split(",");
        BigDecimal cap = number(text(price, "MaximumCap"));
        long hours = Math.max(1, (parkedMs + HOUR - 1) / HOUR);
        BigDecimal total = BigDecimal.ZERO, day = BigDecimal.ZERO;
        for (long hour = 0; hour < hours; hour++) {
            if (hour % 24 == 0) {
                total = total.add(day);
                day = BigDecimal.ZERO;
            }
            day = day.add(number(rates[(int) Math.min(hour, rates.length - 1)])).min(cap);
        }
        return total.add(day);
    }

    JsonObject changeChargingState(Form form) {
        Ticket ticket = ticket(form, "ticket_id");
        if (!ticket.bay.zone.data.has("EV")) throw new Fail("This bay has no charger.", "r12");
        if (!ticket.status.equals("activated") && !ticket.status.equals("hourly_charging"))
            throw new Fail("This reservation is " + ticket.status + ".", "r10");
        boolean on = Boolean.parseBoolean(form.need("charging_state"));
        if (on && !ticket.charging) {
            ticket.charging = true;
            ticket.chargingSince = System.currentTimeMillis();
            publishCharging(ticket.bay, true);
        } else if (!on) {
            stopCharging(ticket, System.currentTimeMillis());
        }
        return ok(on ? "Charging started." : "Charging stopped.");
    }

    JsonObject subscribe(Form form) {
        Accounts.User user = server.accounts.user(form);
        Zone zone = zone(form.need("mall_id"));
        if (Boolean.parseBoolean(form.need("subscription"))) {
            user.subscriptions.add(zone.id);
            return ok("We will let you know when a bay is free at " + zone.get("ZoneName") + ".");
        }
        user.subscriptions.remove(zone.id);
        return ok("You will no longer be told about free bays at " + zone.get("ZoneName") + ".");
    }

    /** On account deletion: the user's open tickets are cancelled and their bays freed. */
    void cancelAll(Accounts.User user) {
        for (Ticket ticket : tickets.values())
            if (ticket.user == user && OPEN.contains(ticket.status)) close(ticket, "cancelled");
    }

    private Zone zone(String locationId) {
        Zone zone = zones.get(locationId);
        if (zone == null) throw new Fail("Unknown parking location " + locationId + ".", "r2");
        return zone;
    }

    private Ticket ticket(Form form, String field) {
        Accounts.User user = server.accounts.user(form);
        Ticket ticket = tickets.get(form.need(field));
        if (ticket == null || ticket.user != user) throw new Fail("Reservation not found.", "r1");
        return ticket;
    }

    /** Unclaimed tickets past their ArriveWithin time expire and free their bays. */
    private void expireOverdue() {
        long now = System.currentTimeMillis();
        for (Ticket ticket : tickets.values())
            if (ticket.status.equals("unclaimed") && now > ticket.bookedAt + Long.parseLong(text(server.seed, "ArriveWithinMs")))
                close(ticket, "expired");
    }

    /** Ends a ticket: charging stops, an unused barrier goes back up and the bay is freed. */
    private void close(Ticket ticket, String status) {
        ticket.status = status;
        stopCharging(ticket, System.currentTimeMillis());
        if (ticket.bay.zone.barrier() && !"up".equals(ticket.bay.barrier)) publishBarrier(ticket.bay, "up");
        release(ticket);
    }

    private void release(Ticket ticket) {
        if (ticket.bay.holder == ticket) {
            ticket.bay.holder = null;
            publishAvailability(ticket.bay.zone);
        }
    }

    private void stopCharging(Ticket ticket, long now) {
        if (ticket.charging) {
            ticket.chargedMs += now - ticket.chargingSince;
            ticket.charging = false;
            publishCharging(ticket.bay, false);
        }
    }

    private JsonArray ticketList(Accounts.User user) {
        JsonArray list = new JsonArray();
        for (Ticket ticket : tickets.values()) if (ticket.user == user) list.add(ticketJson(ticket));
        return list;
    }

    /** A ticket with the fields entities.Reservation reads. */
    private JsonObject ticketJson(Ticket ticket) {
        Bay bay = ticket.bay;
        Zone zone = bay.zone;
        JsonObject price = zone.price();
        JsonObject t = new JsonObject();
        t.addProperty("ReservationId", ticket.id);
        t.addProperty("Status", ticket.status);
        t.addProperty("ReservationTimestamp", String.valueOf(ticket.bookedAt));
        t.addProperty("ArriveWithin", text(server.seed, "ArriveWithinMs"));
        t.addProperty("LocationPrice", amount(ticket.price));
        t.addProperty("ChargingType", zone.hourly() ? "hourly" : "one-off");
        if (zone.hourly()) {
            t.addProperty("MaximumCap", text(price, "MaximumCap"));
            t.addProperty("HourlyCharges", text(price, "HourlyCharges"));
        }
        for (int row = 1; row <= 4; row++) {
            t.addProperty("TitleRow" + row, text(price, "TitleRow" + row));
            t.addProperty("ValueRow" + row, text(price, "ValueRow" + row));
        }
        t.addProperty("LocationType", zone.get("LocationType"));
        t.addProperty("BayId", bay.id);
        t.addProperty("MallId", zone.id);
        t.addProperty("AreaName", zone.area);
        t.addProperty("LocationName", zone.get("ZoneName"));
        t.addProperty("LocationRemark", zone.get("LocationRemark"));
        t.addProperty("Address", zone.get("Address"));
        t.addProperty("PillarImage", server.imageUrl(server.url(""), bay.image("pillar")));
        t.addProperty("BayImage", server.imageUrl(server.url(""), bay.image("signage")));
        t.addProperty("EntranceImageUrl", server.imageUrl(server.url(""), "entrance_" + zone.id));
        t.addProperty("ReferenceLocationId", zone.get("ReferenceLocationId"));
        t.addProperty("Level", bay.level);
        t.addProperty("PhysicalBarrier", zone.get("PhysicalBarrier"));
        if ("Indoor".equals(zone.get("LocationType"))) {
            t.addProperty("EntranceLat", zone.get("EntranceLatitude"));
            t.addProperty("EntranceLng", zone.get("EntranceLongitude"));
            for (String key : new String[]{"Zone", "Pillar", "Entrance"}) t.addProperty(key, text(bay.data, key));
        } else {
            t.addProperty("BayLat", text(bay.data, "Lat"));
            t.addProperty("BayLng", text(bay.data, "Lng"));
        }
        t.addProperty("ActivationMethod", zone.get("ActivationMethod"));
        t.addProperty("LocationServiceType", zone.get("ServiceType"));
        if (bay.data.has("EVChargerId")) t.addProperty("EVChargerId", text(bay.data, "EVChargerId"));
        if (ticket.activatedAt != 0) {
            t.addProperty("ActivationTimestamp", String.valueOf(ticket.activatedAt));
            if ("BLUETOOTH".equals(zone.get("ActivationMethod"))) {
                t.addProperty("MacAddress", zone.get("MacAddress"));
                t.addProperty("BluetoothKey", zone.get("BluetoothKey"));
            }
        }
        if (ticket.totals != null)
            for (Map.Entry<String, JsonElement> entry : ticket.totals.entrySet()) t.add(entry.getKey(), entry.getValue());
        return t;
    }

    //endregion
}
