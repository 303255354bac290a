(ns minesweeper-webapp.handler
  (:import (com.sun.net.httpserver HttpHandler HttpServer)
           (java.net InetSocketAddress)))

(def size 9)

(defn new-game
  ([] (new-game (set (take 10 (shuffle (for [r (range size) c (range size)] [r c]))))))
  ([mines] {:mines mines :open #{} :flags #{} :status :playing}))

(def game (atom (new-game)))

(defn neighbours [[r c]]
  (for [dr [-1 0 1] dc [-1 0 1]
        :let [cell [(+ r dr) (+ c dc)]]
        :when (and (not= dr dc 0) (every? #(< -1 % size) cell))]
    cell))

(defn mine-count [{:keys [mines]} cell]
  (count (filter mines (neighbours cell))))

(defn open-cell [{:keys [mines open flags status] :as game} cell]
  (cond
    (or (not= :playing status) (open cell) (flags cell)) game
    (mines cell) (assoc game :status :lost)
    :else (let [game (update game :open conj cell)
                game (if (zero? (mine-count game cell))
                       (reduce open-cell game (neighbours cell))
                       game)]
            (if (= (count (:open game)) (- (* size size) (count mines)))
              (assoc game :status :won)
              game))))

(defn flag-cell [{:keys [open flags status] :as game} cell]
  (if (or (not= :playing status) (open cell))
    game
    (assoc game :flags (if (flags cell) (disj flags cell) (conj flags cell)))))

(defn page [{:keys [mines open flags status] :as game}]
  (apply str "<style>td{width:2em;height:2em}</style><p>" (name status)
         " <a href=\"/new\">New game</a></p><table border=\"1\">"
         (for [r (range size) c (range size)
               :let [cell [r c] query (str "?r=" r "&c=" c) n (mine-count game cell)]]
           (str (when (zero? c) "<tr>") "<td>"
                (cond (open cell) (if (zero? n) "" n)
                      (and (= :lost status) (mines cell)) "*"
                      :else (str "<a href=\"/open" query "\" oncontextmenu=\"location='/flag"
                                 query "';return false\">" (if (flags cell) "F" "#") "</a>"))))))

(defn query-cell [query]
  (let [params (into {} (for [[_ k v] (re-seq #"([^&=]+)=([^&]*)" (str query))] [k v]))
        cell (map #(some-> (params %) parse-long) ["r" "c"])]
    (when (every? #(and % (< -1 % size)) cell)
      (vec cell))))

(defn respond [exchange]
  (let [uri (.getRequestURI exchange)
        cell (query-cell (.getRawQuery uri))
        action ({"/open" open-cell "/flag" flag-cell} (.getPath uri))
        body (.getBytes (page (cond (= "/new" (.getPath uri)) (reset! game (new-game))
                                    (and action cell) (swap! game action cell)
                                    :else @game))
                        "UTF-8")]
    (.add (.getResponseHeaders exchange) "Content-Type" "text/html; charset=UTF-8")
    (.sendResponseHeaders exchange 200 (alength body))
    (with-open [out (.getResponseBody exchange)]
      (.write out body))))

(defn -main [& [port]]
  (doto (HttpServer/create (InetSocketAddress. (parse-long (or port "3000"))) 0)
    (.createContext "/" (reify HttpHandler (handle [_ exchange] (respond exchange))))
    (.start)))
