package tv.belsario.metrics

/**
 * Holds the one metrics instance that all parts of the SDK log to, so the attributes, providers
 * and held events added by one part apply to the events of all.
 */
object BelsarioMetricsProvider {

    private val metrics: IMetrics = BelsarioMetrics()

    fun getBelsarioMetrics(): IMetrics = metrics
}
