from(bucket: "#{bucket}")
  |> range(start: #{startTime})
  |> filter(fn: (r) => r._measurement == "cpu" and r._field == "usage_idle")
  |> aggregateWindow(every: #{every}ms, fn: mean)
