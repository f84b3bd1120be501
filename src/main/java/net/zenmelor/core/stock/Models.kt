package net.zenmelor.core.stock

import kotlinx.serialization.Serializable

// The inventory API's models. Property names are camelCase here and snake_case on the wire
// (ApiJson.lenient's naming strategy).

@Serializable data class StockAuthResponse(val token: String)

@Serializable data class StockCompany(val name: String, val accent: String? = null)

@Serializable data class StockStaff(val name: String, val roleLabel: String)

/** A movement mode ("issue", "receive", …) and whether the signed-in staff may use it. */
@Serializable data class MovementMode(val key: String, val label: String, val allowed: Boolean = true)

@Serializable
data class StockMe(
    val company: StockCompany,
    val staff: StockStaff? = null,
    val demo: Boolean = false,
    val modes: List<MovementMode> = emptyList(),
)

@Serializable data class StockLocation(val id: Long, val name: String)

@Serializable data class Supplier(val id: Long, val name: String)

@Serializable data class Money(val amount: Double = 0.0, val formatted: String = "")

/** A scannable code of an item; one scan of it counts [packQty] units. */
@Serializable data class ItemCode(val code: String, val label: String? = null, val packQty: Int = 1)

@Serializable
data class Item(
    val id: Long,
    val sku: String,
    val name: String,
    val unit: String = "ea",
    val photo: String? = null,
    val barcode: String? = null,
    val onHand: Int = 0,
    val codes: List<ItemCode> = emptyList(),
)

/** The code that matched a lookup and how many units one scan of it counts. */
@Serializable data class ScanMatch(val code: String, val packQty: Int = 1)

@Serializable data class LookupResponse(val data: Item, val scan: ScanMatch)

@Serializable
data class ItemOnOrder(
    val purchaseOrderId: Long,
    val number: String,
    val qtyRemaining: Int,
    val expectedOn: String? = null,
)

@Serializable
data class ItemOnPickOrder(
    val orderId: Long,
    val number: String,
    val qty: Int,
    val statusLabel: String = "",
    val dueOn: String? = null,
)

@Serializable
data class Movement(
    val id: Long,
    val typeLabel: String,
    val qty: Int,
    val balance: Int,
    val location: StockLocation,
    val at: String,
    val reference: String? = null,
    val reason: String? = null,
    val staff: String? = null,
)

@Serializable
data class ItemDetail(
    val id: Long,
    val sku: String,
    val name: String,
    val unit: String = "ea",
    val photo: String? = null,
    val barcode: String? = null,
    val onHand: Int = 0,
    val codes: List<ItemCode> = emptyList(),
    val description: String? = null,
    val supplier: Supplier? = null,
    val supplierSku: String? = null,
    val cost: Money = Money(),
    val price: Money = Money(),
    val reorderPoint: Int? = null,
    val reorderQty: Int? = null,
    val soldLast30Days: Int = 0,
    val onOrder: List<ItemOnOrder> = emptyList(),
    val onPickOrders: List<ItemOnPickOrder> = emptyList(),
    val movements: List<Movement> = emptyList(),
) {
    fun toItem() = Item(id, sku, name, unit, photo, barcode, onHand, codes)
}

@Serializable data class MovementLine(val itemId: Long, val qty: Int, val cost: Double? = null)

@Serializable
data class MovementRequest(
    val mode: String,
    val locationId: Long,
    val toLocationId: Long? = null,
    val reference: String? = null,
    val reason: String? = null,
    val lines: List<MovementLine>,
)

@Serializable data class MovementsResponse(val message: String)

@Serializable
data class PurchaseOrder(
    val id: Long,
    val number: String,
    val supplier: Supplier? = null,
    val statusLabel: String,
    val expectedOn: String? = null,
)

@Serializable
data class PurchaseOrderLine(
    val id: Long,
    val item: Item,
    val qtyOrdered: Int,
    val qtyReceived: Int,
    val qtyRemaining: Int,
)

@Serializable
data class PurchaseOrderDetail(
    val id: Long,
    val number: String,
    val supplier: Supplier? = null,
    val statusLabel: String,
    val location: StockLocation,
    val expectedOn: String? = null,
    val unitsOrdered: Int,
    val unitsReceived: Int,
    val total: Money = Money(),
    val notes: String? = null,
    val lines: List<PurchaseOrderLine> = emptyList(),
)

@Serializable data class ReceiveLine(val lineId: Long, val qty: Int)

@Serializable data class ReceiveResponse(val message: String)

@Serializable
data class PickOrder(
    val id: Long,
    val number: String,
    val customer: String? = null,
    val statusLabel: String,
    val dueOn: String? = null,
)

@Serializable
data class PickOrderLine(
    val id: Long,
    val item: Item,
    val qty: Int,
    val location: StockLocation? = null,
)

@Serializable
data class PickOrderDetail(
    val id: Long,
    val number: String,
    val customer: String? = null,
    val statusLabel: String,
    val dueOn: String? = null,
    val notes: String? = null,
    val lines: List<PickOrderLine> = emptyList(),
)
