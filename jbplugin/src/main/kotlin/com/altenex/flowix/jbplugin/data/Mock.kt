/*
 * Models one mock entry that Jackson serializes in a fixed property order. The constructor's
 * status text is split into statusTag and statusCount, and the status getter rebuilds it. copy
 * makes a deep copy of error and fields. applyFrom overwrites this instance from another mock, and
 * normalizeForSave clears data that the error or status makes irrelevant. equals compares almost
 * every field, but hashCode uses only id, so equal mocks always share a hash.
 */
package com.altenex.flowix.jbplugin.data

import com.altenex.flowix.jbplugin.crop
import com.altenex.flowix.jbplugin.data.serialization.ConditionConverter
import com.altenex.flowix.jbplugin.data.serialization.MockStateConverter
import com.altenex.flowix.jbplugin.internal.PGConstants
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY
import com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID

@JsonInclude(NON_NULL)
@JsonPropertyOrder("id", "condition", "error", "transactionState", "status", "fields", "csvFile")
class Mock(
    var id: UUID,
    @get:JsonInclude(NON_EMPTY)  //Show only not null and not empty
    var name: String,
    @get:JsonSerialize(converter = ConditionConverter::class)
    var condition: String,
    var transactionState: String = "I",
    status: String?,
    var error: MockError?,
    @get:JsonInclude(NON_EMPTY)
    var fields: MutableList<Field> = mutableListOf(),
    var csvFile: String? = null,
    @get:JsonInclude(NON_EMPTY)
    var delay: String,
    @JsonIgnore
    var mockPath: String,
    @JsonIgnore
    var mockFileName: String,
    @get:JsonSerialize(converter = MockStateConverter::class)
    @get:JsonProperty("enabled")
    var state: MockState
) : TreeObject {

    @get:JsonIgnore var statusTag: String
    @get:JsonIgnore var statusCount: String
    @JsonIgnore val startFullMockPath: Path

    init {
        // statusTag is the first space-separated token, so "INSERT 0 5" gives "INSERT" and a null
        // status gives "".
        statusTag = status?.split(" ")?.first() ?: ""
        // A count is kept only when the status ends in a space and digits: "INSERT 0 5" gives "5",
        // and "BEGIN" gives "".
        statusCount = if (status != null && status.matches(Regex(".+\\s\\d+$"))) {
            status.split(" ").last()
        } else {
            ""
        }
        // Captured once at construction, so later changes to mockPath or mockFileName show up as a
        // difference from getFullMockPath().
        this.startFullMockPath = this.getFullMockPath()
    }

    @get:JsonInclude(NON_EMPTY)
    val status: String
        get() {
            // For INSERT a 0 is put back between tag and count, so tag INSERT with count 5 gives
            // "INSERT 0 5". LOAD, BEGIN and ROLLBACK drop the count.
            return when (statusTag) {
                "INSERT" -> "$statusTag 0 $statusCount"
                "" -> ""
                "LOAD" -> statusTag
                "BEGIN" -> statusTag
                "ROLLBACK" -> statusTag
                else -> "$statusTag $statusCount"
            }
        }

    /**
     * status goes through the getter and is parsed again by init. The copy's startFullMockPath
     * comes from the current path, not from this instance's startFullMockPath.
     */
    fun copy() = Mock(
        id = this.id,
        name = this.name,
        condition = this.condition,
        transactionState = this.transactionState,
        status = this.status,
        error = this.error?.copy(),
        fields = this.fields.map{ it.copy() }.toMutableList(),
        csvFile = this.csvFile,
        delay = this.delay,
        mockPath = this.mockPath,
        mockFileName = this.mockFileName,
        state = this.state
    )

    /**
     * startFullMockPath is left unchanged, so this instance still remembers where it started.
     */
    fun applyFrom(mock: Mock) {
        id = mock.id
        name = mock.name
        condition = mock.condition
        transactionState = mock.transactionState
        statusCount = mock.statusCount
        statusTag = mock.statusTag
        error = mock.error?.copy()
        mockPath = mock.mockPath
        mockFileName = mock.mockFileName
        state = mock.state

        // An error mock keeps no status, result rows, CSV or delay; otherwise fields are
        // deep-copied from the source.
        if (error != null) {
            statusTag = ""
            statusCount = ""
            fields.clear()
            csvFile = null
            delay = ""
        } else {
            fields = mock.fields.map { it.copy() }.toMutableList()
            csvFile = mock.csvFile
            delay = mock.delay
        }
    }

    fun normalizeForSave() {
        if (error != null) {
            statusTag = ""
            statusCount = ""
            delay = ""
            csvFile = null
            fields.clear()
        } else if (statusTag !in PGConstants.SELECT_QUERIES) {
            csvFile = null
            fields.clear()
        }
    }

    override fun toString(): String {
        // An empty name falls back to the condition, with whitespace runs turned into single
        // spaces, cropped to 100.
        return name.ifEmpty { condition.replace("[\\s\\r\\n]+".toRegex(), " ").trim().crop(100) }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val mock = other as Mock
        // state is compared by reference, not with equals.
        return state === mock.state &&
            id == mock.id &&
            condition == mock.condition &&
            transactionState == mock.transactionState &&
            fields == mock.fields &&
            error == mock.error &&
            csvFile == mock.csvFile &&
            mockPath == mock.mockPath &&
            mockFileName == mock.mockFileName &&
            status == mock.status &&
            getFullMockPath() == mock.getFullMockPath() &&
            startFullMockPath == mock.startFullMockPath &&
            name == mock.name
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    @JsonIgnore
    fun getFullMockPath(): Path {
        return Paths.get(mockPath, mockFileName)
    }
}
