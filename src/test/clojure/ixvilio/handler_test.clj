(ns ixvilio.handler-test
  (:require [clojure.test :refer [deftest is]]))

(Class/forName "ixvilio.handler")
(alias 'handler 'minesweeper-webapp.handler)

(deftest play-over-http
  (let [server (handler/-main "0")
        get-page #(slurp (str "http://localhost:" (.getPort (.getAddress server)) %))]
    (try
      (reset! handler/game (handler/new-game #{[0 0]}))
      (is (re-find #">F<" (get-page "/flag?r=0&c=0")))
      (let [won (get-page "/open?r=8&c=8")]
        (is (re-find #"<p>won " won))
        (is (= won (get-page "/open?r=x&c=1"))))
      (is (re-find #"<p>playing " (get-page "/new")))
      (finally (.stop server 0)))))

(deftest rules
  (let [flagged (handler/flag-cell (handler/new-game (set (for [r (range 9)] [r 2]))) [8 0])
        opened (handler/open-cell flagged [0 0])
        lost (handler/open-cell opened [0 2])]
    (is (= (set (for [r (range 9) c [0 1] :when (not= [r c] [8 0])] [r c])) (:open opened)))
    (is (= opened (handler/open-cell opened [8 0])))
    (is (= :lost (:status lost)))
    (is (= lost (handler/open-cell lost [8 8]) (handler/flag-cell lost [8 8])))))
