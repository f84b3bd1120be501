package net.zenmelor.stock.batch

/** The movement modes. */
object Modes { const val ADJUST = "adjust"; const val TRANSFER = "transfer"; const val ISSUE = "issue"; const val RECEIVE = "receive"; const val COUNT = "count" }
