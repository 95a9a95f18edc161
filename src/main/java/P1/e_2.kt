/*
 * Walks a sequence lazily for Kotlin iteration: a value is computed only when hasNext or next
 * finds none pending, and state records whether the pending value is fresh, consumed or final.
 */
package P1

/**
 * Iterator over a generated sequence: the first value comes from the sequence's
 * initial-value function, each following value from the next-value function applied
 * to the previous one, and a null value ends the iteration.
 *
 * States: -2 not started, -1 value consumed, 0 done, 1 value ready.
 */
class e_2<T : Any>(
    val getInitialValue: () -> T?,
    val getNextValue: (T) -> T?
) : Iterator<T> {
    var nextValue: T? = null
    var state: Int = -2

    @Suppress("UNCHECKED_CAST")
    fun computeNext() {
        val value = if (state == -2) {
            getInitialValue()
        } else getNextValue(nextValue!!)

        nextValue = value as T?
        state = if (nextValue == null) {
            0
        } else {
            1
        }
    }

    override fun hasNext(): Boolean {
        if (state < 0) {
            computeNext()
        }
        return state == 1
    }

    override fun next(): T {
        if (state < 0) {
            computeNext()
        }
        if (state == 0) {
            throw NoSuchElementException()
        } else {
            @Suppress("UNCHECKED_CAST")
            val result = nextValue as T
            // Marking the value consumed makes the next hasNext compute a new one, while repeated
            // hasNext calls on a ready value do not advance.
            state = -1
            return result
        }
    }
}
