/*
 * Wraps an ApiClient with one suspend method per inventory endpoint. Each method makes a single
 * request, giving the HTTP verb, a relative path, an optional query map or JSON body, and the
 * serializer for the reply. Single-record reads and the locations list come wrapped in a
 * DataEnvelope, and the method returns only its data. Paged lists come back as Page, and writes
 * and auth return their response types as they are. The client and its json instance are the only
 * shared state.
 */
package net.zenmelor.core.stock

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.zenmelor.core.common.DataEnvelope
import net.zenmelor.core.common.OkResponse
import net.zenmelor.core.common.Page
import net.zenmelor.core.net.ApiClient

/** Typed wrappers for the inventory API (`/v1`). */
class StockApi(private val client: ApiClient) {

    companion object {
        const val BASE_URL = "https://stockhost.example/inventory/api/v1"
    }

    // --- Auth --------------------------------------------------------------

    suspend fun login(email: String, password: String, deviceName: String): StockAuthResponse =
        client.request(
            "POST", "login", body = buildJsonObject {
                // These three fields are sent as one flat JSON object, with device_name in
                // snake_case like the per_page query key.
                put("email", email); put("password", password); put("device_name", deviceName)
            },
            serializer = StockAuthResponse.serializer(),
        )

    /**
     * Needs only a device name, yet returns the same StockAuthResponse as login, so callers can
     * handle either result the same way.
     */
    suspend fun demo(deviceName: String): StockAuthResponse =
        client.request(
            "POST", "demo", body = buildJsonObject { put("device_name", deviceName) },
            serializer = StockAuthResponse.serializer(),
        )

    /**
     * Sends no body and returns OkResponse directly, without a DataEnvelope.
     */
    suspend fun logout(): OkResponse = client.request("POST", "logout", serializer = OkResponse.serializer())

    // --- Reads -------------------------------------------------------------

    suspend fun me(): StockMe =
        client.request("GET", "me", serializer = DataEnvelope.serializer(StockMe.serializer())).data

    /**
     * The envelope holds a plain list, not a Page, so this call has no paging parameters.
     */
    suspend fun locations(): List<StockLocation> =
        client.request("GET", "locations", serializer = DataEnvelope.serializer(ListSerializer(StockLocation.serializer()))).data

    /** Looks up a scanned code. */
    suspend fun lookup(code: String): LookupResponse =
        client.request("GET", "lookup", query = mapOf("code" to code), serializer = LookupResponse.serializer())

    /** A blank [q] is sent as no filter. */
    suspend fun items(q: String? = null, page: Int = 1, perPage: Int = 20): Page<Item> =
        client.request(
            "GET", "items",
            query = mapOf("q" to q?.takeIf { it.isNotBlank() }, "page" to page, "per_page" to perPage),
            serializer = Page.serializer(Item.serializer()),
        )

    /**
     * The id goes into the path, so item 42 is requested as items/42.
     */
    suspend fun item(id: Long): ItemDetail =
        client.request("GET", "items/$id", serializer = DataEnvelope.serializer(ItemDetail.serializer())).data

    // --- Writes ------------------------------------------------------------

    /** Encodes [req] with the client's json. */
    suspend fun postMovements(req: MovementRequest): MovementsResponse =
        client.request(
            "POST", "movements",
            body = client.json.encodeToJsonElement(MovementRequest.serializer(), req),
            serializer = MovementsResponse.serializer(),
        )

    // --- Purchase orders ---------------------------------------------------

    suspend fun purchaseOrders(page: Int = 1, perPage: Int = 20): Page<PurchaseOrder> =
        client.request(
            "GET", "purchase-orders",
            query = mapOf("page" to page, "per_page" to perPage),
            serializer = Page.serializer(PurchaseOrder.serializer()),
        )

    /**
     * Unwraps the envelope just as item does. The paged list above returns summaries, and this
     * returns the detail type.
     */
    suspend fun purchaseOrder(id: Long): PurchaseOrderDetail =
        client.request("GET", "purchase-orders/$id", serializer = DataEnvelope.serializer(PurchaseOrderDetail.serializer())).data

    /** Sends the received [lines] for purchase order [id]. */
    suspend fun receive(id: Long, lines: List<ReceiveLine>): ReceiveResponse =
        client.request(
            "POST", "purchase-orders/$id/receive",
            body = buildJsonObject {
                // The list is nested under a lines key instead of being sent as a bare array, so
                // two lines are sent as {"lines":[{...},{...}]}.
                put("lines", client.json.encodeToJsonElement(ListSerializer(ReceiveLine.serializer()), lines))
            },
            serializer = ReceiveResponse.serializer(),
        )

    // --- Orders ------------------------------------------------------------

    suspend fun orders(page: Int = 1, perPage: Int = 20): Page<PickOrder> =
        client.request(
            "GET", "orders",
            query = mapOf("page" to page, "per_page" to perPage),
            serializer = Page.serializer(PickOrder.serializer()),
        )

    /**
     * Single-order counterpart to orders. It uses the same path pattern, orders/{id}, and the same
     * envelope unwrapping.
     */
    suspend fun order(id: Long): PickOrderDetail =
        client.request("GET", "orders/$id", serializer = DataEnvelope.serializer(PickOrderDetail.serializer())).data

}
