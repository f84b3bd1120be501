package net.zenmelor.stock.receiving

/**
 * Result of scanning a code against the open PO lines.
 *
 * @property lineId    the [net.zenmelor.core.stock.PurchaseOrderLine] the scan allocated to.
 * @property packQty   the matched code's pack factor — how many units one scan receives.
 */
data class PoMatch(val lineId: Long, val packQty: Int)
