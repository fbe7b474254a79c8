/*
 * Part of the stand-in for the app's own backend server (see ConsumerServer): the partner app's
 * stand-in. No partner app exists, so runs and tests play the partner here. It assigns a partner to an order, sets the partner's
 * position and ETD/ETA, and moves the order through its partner-side statuses. Each step that the
 * app hears about returns the push extras and queues them for the order's user's GCM
 * registrations (ConsumerServer.takePushes).
 */
package me.selnelin.consumer.server;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import me.selnelin.consumer.server.ConsumerServer.Order;
import me.selnelin.consumer.server.ConsumerServer.Reply;
import me.selnelin.consumer.server.ConsumerServer.Req;

import static me.selnelin.consumer.server.Json.obj;

public final class Partner {

    private static final String[] UNASSIGNED = {"pending", "draft"};
    private static final String[] ON_THE_WAY = {"accepted", "arriving", "arrived", "too-late"};
    /** Average speed for the ETD and ETA, km/h. */
    private static final double SPEED = 20;

    private final ConsumerServer server;
    private int partners;

    Partner(ConsumerServer server) {
        this.server = server;
    }

    int partnerCount() {
        synchronized (server) {
            return partners;
        }
    }

    /** No partner is available: the order becomes draft (push 1). */
    public Map<String, String> noPartner(int orderId) {
        synchronized (server) {
            Order order = order(orderId, "no-partner", UNASSIGNED);
            order.status = "draft";
            return push(order, "1", "No driver is available!", "No driver is available right now. Keep waiting or order later.");
        }
    }

    /** Nobody accepted the order in time: it stays pending (push 4). */
    public Map<String, String> nobodyAccepted(int orderId) {
        synchronized (server) {
            Order order = order(orderId, "nobody-accepted", UNASSIGNED);
            order.status = "pending";
            return push(order, "4", "Your order is not accepted!", "Nobody has accepted your order yet.");
        }
    }

    /** The default partner accepts the order (push 3). */
    public Map<String, String> accept(int orderId) {
        return accept(orderId, "Budi", "Santoso", "B 1234 TNU", "62", "81298765432");
    }

    /**
     * A partner accepts the order (push 3): name, plate, phone and photo go to partner_user, the
     * partner starts about 1.5 km from the pick-up point and the ETD follows from that distance.
     */
    public Map<String, String> accept(int orderId, String firstName, String lastName, String plate, String countryCode, String mobile) {
        synchronized (server) {
            Order order = order(orderId, "accepted", UNASSIGNED);
            order.partnerUser = obj("first_name", firstName, "last_name", lastName, "picture", server.photoUrl(++partners),
                    "ID-JK-TNU", plate, "country_code", countryCode, "mobile", mobile);
            order.partnerPosition = new double[]{Math.round((order.quotation.from.lat + 0.010) * 1e6) / 1e6,
                    Math.round((order.quotation.from.lng + 0.008) * 1e6) / 1e6};
            order.etd = ConsumerServer.utcIn(minutes(order.partnerPosition[0], order.partnerPosition[1],
                    order.quotation.from.lat, order.quotation.from.lng));
            order.status = "accepted";
            return push(order, "3", "Your order has driver!", firstName + " " + lastName + " (" + plate + ") is on the way to pick you up.");
        }
    }

    /** The partner is nearly there (push 10). */
    public Map<String, String> arriving(int orderId) {
        synchronized (server) {
            Order order = order(orderId, "arriving", "accepted", "arriving", "too-late");
            order.status = "arriving";
            if (order.etd == null) {
                order.etd = ConsumerServer.utcIn(3);
            }
            return push(order, "10", "The driver is on the way!", "Your driver will arrive at " + order.quotation.from.name + " soon.");
        }
    }

    /** The partner is at the pick-up point (push 5). */
    public Map<String, String> arrived(int orderId) {
        synchronized (server) {
            Order order = order(orderId, "arrived", "accepted", "arriving", "too-late");
            order.status = "arrived";
            order.partnerPosition = new double[]{order.quotation.from.lat, order.quotation.from.lng};
            order.etd = ConsumerServer.utcIn(0);
            return push(order, "5", "The driver has arrived!", "Your driver is waiting at " + order.quotation.from.name + ".");
        }
    }

    /** The partner has picked the consumer (or the goods) up (push 11); the ETA follows from the trip's length. */
    public Map<String, String> pickUp(int orderId) {
        synchronized (server) {
            Order order = order(orderId, "picked-up", ON_THE_WAY);
            order.status = "picked-up";
            order.partnerPosition = new double[]{order.quotation.from.lat, order.quotation.from.lng};
            order.eta = ConsumerServer.utcIn(minutes(order.quotation.from.lat, order.quotation.from.lng,
                    order.quotation.to.lat, order.quotation.to.lng));
            return push(order, "11", "You have been picked up!", "Your trip to " + order.quotation.to.name + " has started.");
        }
    }

    /** The partner is late (push 6); the consumer may cancel. */
    public Map<String, String> tooLate(int orderId) {
        synchronized (server) {
            Order order = order(orderId, "too-late", "accepted", "arriving", "too-late");
            order.status = "too-late";
            return push(order, "6", "The driver is late!", "Your driver is running late. You may cancel the order.");
        }
    }

    /** The trip is under way (no push). */
    public void startTrip(int orderId) {
        synchronized (server) {
            Order order = order(orderId, "in-progress", "accepted", "arriving", "arrived", "too-late", "picked-up");
            order.status = "in-progress";
            if (order.eta == null) {
                order.eta = ConsumerServer.utcIn(minutes(order.quotation.from.lat, order.quotation.from.lng,
                        order.quotation.to.lat, order.quotation.to.lng));
            }
        }
    }

    /** The trip is done: the partner is at the destination (no push). */
    public void complete(int orderId) {
        synchronized (server) {
            Order order = order(orderId, "completed", "picked-up", "in-progress");
            order.status = "completed";
            order.partnerPosition = new double[]{order.quotation.to.lat, order.quotation.to.lng};
            order.eta = ConsumerServer.utcIn(0);
        }
    }

    /** The partner cancels (push 9): the order goes back to pending without a partner. */
    public Map<String, String> cancel(int orderId) {
        synchronized (server) {
            Order order = order(orderId, "partner-cancelled", ON_THE_WAY);
            order.status = "pending";
            order.partnerUser = null;
            order.partnerPosition = null;
            order.etd = null;
            order.eta = null;
            return push(order, "9", "Your order was canceled by the driver!", "Your driver canceled the order. We are looking for another driver.");
        }
    }

    public void setPosition(int orderId, double lat, double lng) {
        synchronized (server) {
            server.order(orderId).partnerPosition = new double[]{lat, lng};
        }
    }

    /** ETD (arrival at the pick-up point) in minutes from now; negative clears it. */
    public void setEtd(int orderId, int minutesFromNow) {
        synchronized (server) {
            server.order(orderId).etd = minutesFromNow < 0 ? null : ConsumerServer.utcIn(minutesFromNow);
        }
    }

    /** ETA (arrival at the destination) in minutes from now; negative clears it. */
    public void setEta(int orderId, int minutesFromNow) {
        synchronized (server) {
            server.order(orderId).eta = minutesFromNow < 0 ? null : ConsumerServer.utcIn(minutesFromNow);
        }
    }

    /** The order's status and everything the app reads (the same JSON as GET urlEPBill). */
    public Map<String, Object> orderJson(int orderId) {
        synchronized (server) {
            return ConsumerServer.orderJson(server.order(orderId));
        }
    }

    private Order order(int orderId, String step, String... from) {
        Order order = server.order(orderId);
        if (!Arrays.asList(from).contains(order.status)) {
            throw new IllegalStateException("Order " + orderId + " is " + order.status + "; " + step + " needs one of " + Arrays.toString(from) + ".");
        }
        return order;
    }

    private static int minutes(double lat1, double lng1, double lat2, double lng2) {
        return Math.max(2, (int) Math.round(ConsumerServer.distanceKm(lat1, lng1, lat2, lng2) / SPEED * 60));
    }

    private Map<String, String> push(Order order, String code, String title, String body) {
        Map<String, String> extras = new LinkedHashMap<>();
        extras.put("gcm.notification.action", code);
        extras.put("gcm.notification.sales_order_id", String.valueOf(order.id));
        extras.put("gcm.notification.title", title);
        extras.put("gcm.notification.body", body);
        server.queuePush(order, extras);
        return extras;
    }
}
