/*
 * Shared stateless callback that does nothing and returns Unit.
 */
package app.actions

// No-op callback: cancel and the back key of a choice dialog both run it.
object EmptyAction : () -> Unit {
    override fun invoke() {}
}
