package com.solviria.app.data.model.dto.request

data class CreateGroupRequest(val groupName: String)

data class UpdateGroupRequest(val groupId: Int, val groupName: String)

data class DeleteGroupRequest(val groupIds: List<Int>)

/** A null group takes the books out of any group. */
data class MoveBookToGroupRequest(val bookIds: List<String>, val groupId: Int?)

data class PinGroupRequest(val groupId: Int, val pinned: Boolean, val pinTime: Long)

data class PinBookRequest(val bookId: String, val pinned: Boolean, val pinTime: Long)
